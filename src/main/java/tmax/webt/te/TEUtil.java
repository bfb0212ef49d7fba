package tmax.webt.te;

public class TEUtil {
    // svciCd packs the dialogue id in its high 16 bits, the function and queue in the low ones
    public static int getDIDFromDIDFUNCQ(int didfuncq) {
        return didfuncq >>> 16;
    }
}
