/*
 * Holds an IP address and a MAC address as plain strings, set by the two-argument constructor or
 * the setters; the no-argument constructor leaves both null.
 */
package pl.ralririo.pgo.utils;

public class WifiClient
{
    private String ipAddr;
    private String MACAddr;

    public WifiClient ()
    {

    }

    public WifiClient (String ipAddr, String MACAddr)
    {
        this.ipAddr = ipAddr;
        this.MACAddr = MACAddr;
    }

    public String getIpAddr ()
    {
        return ipAddr;
    }

    public void setIpAddr (String ipAddr)
    {
        this.ipAddr = ipAddr;
    }

    public String getMACAddr ()
    {
        return MACAddr;
    }

    public void setMACAddr (String MACAddr)
    {
        this.MACAddr = MACAddr;
    }
}
