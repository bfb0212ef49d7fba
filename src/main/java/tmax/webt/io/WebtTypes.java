package tmax.webt.io;

public class WebtTypes implements Webt {

    /**
       Check whether the message type is a sync message.
    */

    public static boolean syncMessage(int msgtype) {
	// Only the low three digits decide, as in the transceiver's routing.
	msgtype %= 1000;

	switch (msgtype) {
	case 1:
	case 2:
	case 3:
	case 5:
	case 17:
	case 18:
	case 27:
	case 28:
	case 30:
	case 32:
	case 33:
	case 46:
	case 112:
	case 113:
	case 114:
	case 127:
	case 149:
	case 150:
	case 166:
	case 173:
	    return true;
	}

	return false;
    }
    
    public static boolean eventMessage(int msgtype) {
	msgtype %= 1000;
	
	switch (msgtype) {
	// Type 4 is also an async reply. It counts as an event only under mask bit 16.
	case 4:	// cancelled request reply
	case 14:	// notification from server
	case 12:
	case 13:
	case 19:
	    return true;
	}

	return false;
    }
}
