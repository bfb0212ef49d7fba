package tmax.webt.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 호스트 주소와 포트 번호를 담는 클래스.
 */
public class TmaxAddress
{
    private final String hostAddress;
    private final int    hostPort;

    /**
     * TmaxAddress 생성자
     */
    public TmaxAddress( String hostAddress, int hostPort)
    {
        this.hostAddress = hostAddress;
        this.hostPort = hostPort;
    }

    /**
     * 서버의 호스트 주소를 얻는다.
     */
    public String getHostAddress()
    {
        return hostAddress;
    }

    /**
     * 포트 번호를 얻는다.
     */
    public int getHostPort()
    {
        return hostPort;
    }

    
	/**
     * 서버의 IP 주소를 바이트 배열로 얻는다.
     * @return byte[]
     */
    public byte[] getIPAddress() throws UnknownHostException
    {
        // Resolves the name on every call and returns 4 bytes for IPv4 or 16 for IPv6.
        return InetAddress.getByName(hostAddress).getAddress();
    }

    /**
     * TmaxAddress 객체끼리의 내용이 같은지 비교한다.(호스트 주소와 포트 번호로 비교)
     * @return hostAddress, hostPort 이 같은 객체이면 true, 다르면 false 반환함
     */
    public boolean equals( Object obj)
    {
        if (!(obj instanceof TmaxAddress))
            return false;

        TmaxAddress another = (TmaxAddress)obj;

        // Addresses compare as exact strings, so a host name and its IP address are unequal even
        // if they resolve alike.
        return hostPort == another.hostPort && hostAddress.equals(another.hostAddress);
    }

    public int hashCode()
    {
        return hostAddress.hashCode() * 31 + hostPort;
    }

    /**
     * 객체의 내용을 스트링으로 표현한다. (hostAddress:hostPort 형식임)
     */
    public String toString()
    {
        return hostAddress + ":" + hostPort;
    }
}
