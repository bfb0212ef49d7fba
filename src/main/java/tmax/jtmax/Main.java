package tmax.jtmax;

import java.net.ServerSocket;

import tmax.jtmax.engine.JeusServices;
import tmax.jtmax.engine.WorkManager;

public class Main {
    // java tmax.jtmax.Main PORT NAME=CLASS ...
    public static void main(String[] args) throws Exception {
        JeusServices services = new JeusServices();
        for (int i = 1; i < args.length; i++) {
            String[] service = args[i].split("=", 2);
            services.addService(service[0], (JtmaxService) Class.forName(service[1]).newInstance());
        }
        final WorkManager manager = new WorkManager("jtmax", services);
        manager.initialize(2, 32, 0);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                manager.shutdown();
            }
        });
        serve(new ServerSocket(Integer.parseInt(args[0])), manager);
    }

    static void serve(ServerSocket server, WorkManager manager) throws Exception {
        while (true) manager.execute(server.accept());
    }
}
