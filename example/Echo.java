import tmax.jtmax.JtmaxService;
import tmax.webt.WebtBuffer;

// Answers with the request's data in upper case, on the request's own header.
public class Echo implements JtmaxService {
    public Object service(WebtBuffer request) {
        request.setBytes(new String(request.getBytes()).toUpperCase().getBytes());
        return request;
    }
}
