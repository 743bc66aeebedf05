/*
 * Stand-in for the native drive library "VirtualDrive" (its Device record): a drive or image
 * file the library exposes. Written from PassThroughDriver's calls.
 */
package VirtualDrive;

public class Device {
    public String PnpId;
    public String FilePathName;
    public int BlockSize;
    public String BaseName;
}
