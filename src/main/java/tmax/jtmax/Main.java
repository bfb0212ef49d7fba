/*
 * Server entry point that opens a server socket on the port given first and registers each
 * NAME=CLASS argument as a service instance. It then passes every accepted connection to the work
 * manager until the process ends, when a shutdown hook stops the manager.
 */
package tmax.jtmax;

import java.net.ServerSocket;

import tmax.jtmax.engine.JeusServices;
import tmax.jtmax.engine.WorkManager;

public class Main {
    // java tmax.jtmax.Main PORT NAME=CLASS ...
    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        final WorkManager manager = start(args);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                manager.shutdown();
            }
        });
        while (true) manager.execute(server.accept());
    }

    static WorkManager start(String[] args) throws Exception {
        JeusServices services = new JeusServices();
        for (int i = 1; i < args.length; i++) {
            // The split is at the first = only; each class needs a public no-argument constructor
            // and must implement JtmaxService.
            String[] service = args[i].split("=", 2);
            services.addService(service[0], (JtmaxService) Class.forName(service[1]).newInstance());
        }
        WorkManager manager = new WorkManager("server", services);
        manager.initialize(2, 32, 0);
        return manager;
    }
}
