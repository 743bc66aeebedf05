/*
 * Keeps two device inventories, local disks listed by a DeviceSource and remote devices reported
 * through the session, and links them in pairs and tells registered listeners about every change.
 * Each inventory is a TreeMap keyed by id plus an ArrayList rebuilt from the map's values, so list
 * order is ascending id and the list object doubles as the lock for both. Local data loads lazily:
 * any local getter runs refreshLocalDevices until one refresh succeeds. Remote data arrives as
 * whole lists passed to updateRemoteDevices. The manager diffs each list against what it holds,
 * drops the mapping of anything that vanished, then fires events.
 */
package com.valtarex.device;

import com.valtarex.core.util.debug.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;

public class DeviceManager
{
    public void setSession(Session session)
    {
        this.session = session;
    }

    /**
     * Registers this manager as the source's handler, so the source must be non-null; a later call
     * replaces the source without detaching the old one.
     */
    public void setSource(DeviceSource source)
    {
        this.source = source;
        source.setHandler(this);
    }

    public DeviceSource getSource()
    {
        return source;
    }

    public void addListener(DeviceListener dl)
    {
        listeners.add(dl);
    }

    /**
     * A device whose id is already held replaces the earlier entry, because the map put overwrites
     * and the list is rebuilt from the map values. The rebuild keeps the list sorted by id.
     * Listeners get a one-element array per call.
     */
    public void addLocalDevice(Disk localDevice)
    {
        int it = Settings.flag;
        synchronized (localDevices)
        {
            localDevice.owner = this;
            localDevicesById.put(new Integer(localDevice.getId()), localDevice);
            localDevices.clear();
            localDevices.addAll(localDevicesById.values());
        }
        fireLocalDevicesAdded(new Disk[] {
            localDevice
        });
        if (Logger.enabled)
            Settings.flag = it + 1;
    }

    /**
     * Fires no event; refreshLocalDevices reports removals as one batch after calling this for
     * each device.
     */
    public void removeLocalDevice(Disk localDevice)
    {
        synchronized (localDevices)
        {
            localDevicesById.remove(new Integer(localDevice.getId()));
            localDevices.remove(localDevice);
        }
    }

    /**
     * Same map-then-rebuild pattern as addLocalDevice, but no listener is told here;
     * updateRemoteDevices fires one combined event after all adds.
     */
    public void addRemoteDevice(RemoteDevice rd)
    {
        synchronized (remoteDevices)
        {
            remoteDevicesById.put(new Integer(rd.getId()), rd);
            remoteDevices.clear();
            remoteDevices.addAll(remoteDevicesById.values());
        }
    }

    public void removeRemoteDevice(RemoteDevice rd)
    {
        synchronized (remoteDevices)
        {
            remoteDevicesById.remove(new Integer(rd.getId()));
            remoteDevices.remove(rd);
        }
    }

    /**
     * Diffs the source's current disk list against the held one. It starts by assuming every held
     * disk was removed and strikes off each one the source still reports. Whatever is left was
     * removed, and every reported disk not struck off is new. Example: held [A,B], source reports
     * [B,C], giving removed [A] and added [C]. The missing-source check sits before the try, so
     * its RuntimeException reaches the caller, while a failure from the source is only printed and
     * leaves localLoaded false, so the next getter retries.
     */
    public void refreshLocalDevices()
    {
        int it = Settings.flag;
        session.getLogger().fine(strings[3], strings[6] + remoteDevices.size() + strings[5]);
        if (source == null)
            throw new RuntimeException(strings[4]);
        try
        {
            Disk currentDevices[] = source.listDevices();
            ArrayList removedDevices = new ArrayList(localDevices);
            ArrayList addedDevices = new ArrayList();
            for (int i = 0; i < currentDevices.length; ++i)
            {
                // List.remove uses equals, so matching depends on how Disk defines equality, not
                // on the id map.
                if (removedDevices.remove(currentDevices[i]))
                {
                    if (it != 0)
                        break;
                    continue;
                }
                addedDevices.add(currentDevices[i]);
                if (it != 0)
                    break;
            }

            for (int i = 0; i < removedDevices.size(); ++i)
            {
                Disk localDevice = (Disk)removedDevices.get(i);
                // Unmapping happens before removal so listeners still see the pair in the
                // deviceUnmapped event.
                if (localDevice.getRemoteDevice() != null)
                    unmapDevice(localDevice.getRemoteDevice());
                removeLocalDevice(localDevice);
                if (it != 0)
                    break;
            }

            for (int i = 0; i < addedDevices.size(); ++i)
            {
                Disk localDevice = (Disk)addedDevices.get(i);
                localDevice.owner = this;
                addLocalDevice(localDevice);
                if (it != 0)
                    break;
            }

            // Removals go out as one array event after all additions have already fired one by one
            // from addLocalDevice.
            if (removedDevices.size() > 0)
                fireLocalDevicesRemoved((Disk[])removedDevices.toArray(new Disk[removedDevices.size()]));
            localLoaded = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The parameter hides the field; this.remoteDevices is the held list and remoteDevices is the
     * incoming one. Each incoming device is matched by id against a working copy. A match is
     * struck off and updated in place, keeping the held object so its local mapping survives. No
     * match means the device is new. What remains in the copy has vanished. Example: held ids
     * {1,2}, incoming {2,3}: 2 is updated, 1 is unmapped and removed, 3 is added, and one listener
     * event carries added [3] and removed [1].
     */
    public void updateRemoteDevices(ArrayList remoteDevices)
    {
        int it = Settings.flag;
        session.getLogger().fine(strings[3], strings[11] + remoteDevices.size());
        ArrayList deviceList = new ArrayList(this.remoteDevices);
        ArrayList addedDevices = new ArrayList();
        for (int index = 0; index < remoteDevices.size(); index++)
        {
            RemoteDevice newOne = (RemoteDevice)remoteDevices.get(index);
            boolean isNew = true;
            for (int i = 0; i < deviceList.size(); i++)
            {
                RemoteDevice remoteDevice = (RemoteDevice)deviceList.get(i);
                if (remoteDevice.getId() == newOne.getId())
                {
                    deviceList.remove(remoteDevice);
                    isNew = false;
                    if (remoteDevice.getStatus() != newOne.getStatus() || remoteDevice.getType() != newOne.getType())
                    {
                        remoteDevice.setStatus(newOne.getStatus());
                        remoteDevice.setType(newOne.getType());
                        // Status detail is kept only while the status is 1; any other status
                        // clears it.
                        if (remoteDevice.getStatus() != 1)
                            remoteDevice.setStatusDetail(null);
                    }
                }
                if (it != 0)
                {
                    Logger.enabled = !Logger.enabled;
                    break;
                }
            }

            if (isNew)
                addedDevices.add(remoteDevices.get(index));
            if (it != 0)
                break;
        }

        for (int i = 0; i < deviceList.size(); i++)
        {
            RemoteDevice rd = (RemoteDevice)deviceList.get(i);
            if (rd.getLocalDevice() != null)
                unmapDevice(rd);
            removeRemoteDevice(rd);
            if (it != 0)
                break;
        }

        for (int i = 0; i < addedDevices.size(); i++)
        {
            RemoteDevice rd = (RemoteDevice)addedDevices.get(i);
            logInfo(strings[8] + rd.getId() + strings[10] + rd.getName() + strings[1] + rd.getDescription());
            addRemoteDevice(rd);
            if (it != 0)
                break;
        }

        // Set before the event fires, so listeners that call getRemoteDevices get the stored list
        // without another ping.
        remoteLoaded = true;
        RemoteDevice added[] = (RemoteDevice[])addedDevices.toArray(new RemoteDevice[addedDevices.size()]);
        RemoteDevice removed[] = (RemoteDevice[])deviceList.toArray(new RemoteDevice[deviceList.size()]);
        logInfo(strings[9]);
        fireRemoteListChanged(added, removed);
    }

    public boolean detachDevice(Disk localDevice)
    {
        return source.detach(localDevice);
    }

    /**
     * Until the first remote list has arrived, each call asks the session for a ping. The copy is
     * taken right after that call, so it holds whatever list is stored at that moment. Callers get
     * a snapshot they may change without touching the manager's list.
     */
    public List getRemoteDevices()
    {
        if (!remoteLoaded && session != null)
            try
            {
                session.sendPing();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        ArrayList copy;
        synchronized (remoteDevices)
        {
            copy = new ArrayList(remoteDevices);
        }
        return copy;
    }

    /**
     * Counts devices whose type is 201 and whose status is 0 or 1. getRemoteDeviceAt takes the
     * same lock again, which Java's reentrant monitors allow.
     */
    public int countType201Devices()
    {
        int cyl2 = Settings.flag;
        int count = 0;
        synchronized (remoteDevices)
        {
            int index = 0;
            do
            {
                if (index >= remoteDevices.size())
                    break;
                RemoteDevice device = getRemoteDeviceAt(index);
                if (device.getType() == 201 && (device.getStatus() == 1 || device.getStatus() == 0))
                    count++;
                index++;
                if (cyl2 != 0)
                    break;
            }
            while (true);
        }
        return count;
    }

    /**
     * Same count as countType201Devices, for type 202.
     */
    public int countType202Devices()
    {
        int cyl2 = Settings.flag;
        int count = 0;
        synchronized (remoteDevices)
        {
            int index = 0;
            do
            {
                if (index >= remoteDevices.size())
                    break;
                RemoteDevice device = getRemoteDeviceAt(index);
                if (device.getType() == 202 && (device.getStatus() == 1 || device.getStatus() == 0))
                    count++;
                index++;
                if (cyl2 != 0)
                    break;
            }
            while (true);
        }
        return count;
    }

    /**
     * An index past the end yields null. A negative index is passed to ArrayList.get, which
     * throws.
     */
    public RemoteDevice getRemoteDeviceAt(int index)
    {
        RemoteDevice remoteDevice;
        synchronized (remoteDevices)
        {
            remoteDevice = index >= remoteDevices.size() ? null : (RemoteDevice)remoteDevices.get(index);
        }
        return remoteDevice;
    }

    public RemoteDevice getRemoteDeviceById(int id)
    {
        RemoteDevice remoteDevice;
        synchronized (remoteDevices)
        {
            remoteDevice = (RemoteDevice)remoteDevicesById.get(new Integer(id));
        }
        return remoteDevice;
    }

    /**
     * The refresh runs while the local lock is held, so a concurrent caller waits instead of
     * starting a second refresh. The inner lock on the same object is reentrant. The result is an
     * unmodifiable copy.
     */
    public List getLocalDevices()
    {
        synchronized (localDevices)
        {
            if (!localLoaded)
                refreshLocalDevices();
            List list;
            synchronized (localDevices)
            {
                list = Collections.unmodifiableList(new ArrayList(localDevices));
            }
            return list;
        }
    }

    public int getLocalDeviceCount()
    {
        synchronized (localDevices)
        {
            if (!localLoaded)
                refreshLocalDevices();
            return localDevices.size();
        }
    }

    public Disk getLocalDeviceAt(int index)
    {
        Disk localDevice;
        synchronized (localDevices)
        {
            if (!localLoaded)
                refreshLocalDevices();
            localDevice = index >= localDevices.size() ? null : (Disk)localDevices.get(index);
        }
        return localDevice;
    }

    public Disk getLocalDeviceById(int id)
    {
        Disk disk;
        synchronized (localDevices)
        {
            if (!localLoaded)
                refreshLocalDevices();
            disk = (Disk)localDevicesById.get(new Integer(id));
        }
        return disk;
    }

    /**
     * No-op for an unmapped device. Otherwise both links are cleared before the source and the
     * listeners are told, so they see the pair already split.
     */
    public void unmapDevice(RemoteDevice rd)
    {
        Disk localDevice = rd.getLocalDevice();
        if (localDevice != null)
        {
            rd.setLocalDevice(null);
            localDevice.setRemoteDevice(null);
            getSource().notifyDevice(localDevice);
            fireDeviceUnmapped(localDevice, rd);
        }
    }

    /**
     * Listeners are replaced rather than cleared, so every listener must register again after a
     * reset. The two lists are final and can only be emptied in place. Resetting both loaded flags
     * makes the next access reload from the source and the session.
     */
    public void reset()
    {
        source.reset();
        remoteDevicesById = new TreeMap();
        localDevicesById = new TreeMap();
        remoteDevices.clear();
        localDevices.clear();
        listeners = new ArrayList();
        localLoaded = false;
        remoteLoaded = false;
    }

    /**
     * Sets both links directly without unmapping any earlier partner of either device. Listeners
     * receive only the remote device.
     */
    public void mapDevice(Disk localDevice, RemoteDevice remoteDevice)
    {
        localDevice.remoteDevice = remoteDevice;
        remoteDevice.localDevice = localDevice;
        fireDeviceMapped(localDevice, remoteDevice);
    }

    /**
     * Each fire method walks the listener list by index on the calling thread without a lock.
     */
    public void fireDeviceUnmapped(Disk localDevice, RemoteDevice remoteDevice)
    {
        int it = Settings.flag;
        for (int i = 0; i < listeners.size(); i++)
        {
            ((DeviceListener)listeners.get(i)).deviceUnmapped(this, localDevice, remoteDevice);
            if (it != 0)
                break;
        }

    }

    public void fireStatusUpdated(DeviceStatus device)
    {
        int it = Settings.flag;
        for (int i = 0; i < listeners.size(); i++)
        {
            ((DeviceListener)listeners.get(i)).deviceStatusUpdated(this, device);
            if (it != 0)
                break;
        }

    }

    void fireDeviceMapped(Disk localDevice, RemoteDevice remoteDevice)
    {
        int it = Settings.flag;
        for (int i = 0; i < listeners.size(); i++)
        {
            ((DeviceListener)listeners.get(i)).deviceMapped(this, remoteDevice);
            if (it != 0)
                break;
        }

    }

    public void fireLocalDevicesAdded(Disk localDevices[])
    {
        int it = Settings.flag;
        for (int i = 0; i < listeners.size(); i++)
        {
            ((DeviceListener)listeners.get(i)).localDeviceAdded(this, localDevices);
            if (it != 0)
                break;
        }

    }

    public void fireLocalDevicesRemoved(Disk localDevices[])
    {
        int it = Settings.flag;
        for (int i = 0; i < listeners.size(); i++)
        {
            ((DeviceListener)listeners.get(i)).localDeviceRemoved(this, localDevices);
            if (it != 0)
                break;
        }

    }

    /**
     * The whole stored remote list is logged before listeners run.
     */
    public void fireRemoteListChanged(RemoteDevice added[], RemoteDevice removed[])
    {
        int it = Settings.flag;
        logFine(strings[7]);
        logRemoteDevices();
        for (int i = 0; i < listeners.size(); i++)
        {
            ((DeviceListener)listeners.get(i)).remoteDeviceListChanged(this, added, removed);
            if (it != 0)
                break;
        }

    }

    public void logRemoteDevices()
    {
        int it = Settings.flag;
        for (int i = 0; i < remoteDevices.size(); i++)
        {
            RemoteDevice rd = (RemoteDevice)remoteDevices.get(i);
            logFine(strings[2] + rd.getId() + strings[0] + rd.getName() + strings[1] + rd.getDescription());
            if (it != 0)
                break;
        }

    }

    /**
     * Logging is skipped while no session is set. strings[3] is the source name for every log call
     * in this class.
     */
    public void logInfo(String message)
    {
        if (session != null)
            session.getLogger().log(Level.INFO, strings[3], message);
    }

    public void logFine(String message)
    {
        if (session != null)
            session.getLogger().log(Level.FINE, strings[3], message);
    }

    /**
     * The count is re-read on each pass, and both the count and each element access trigger a
     * refresh if local devices were never loaded.
     */
    public void clearLocalDevices()
    {
        int it = Settings.flag;
        synchronized (localDevices)
        {
            DeviceSource source = getSource();
            for (int i = 0; i < getLocalDeviceCount(); i++)
            {
                source.notifyDevice(getLocalDeviceAt(i));
                if (it != 0)
                    break;
            }

        }
    }

    /**
     * Set through setSession. Remote refresh, pinging and logging need it, and refreshLocalDevices
     * uses it without a null check.
     */
    protected Session session;
    /**
     * Keyed by Integer id; guarded by the remoteDevices lock, not by its own.
     */
    protected TreeMap remoteDevicesById = new TreeMap();
    protected TreeMap localDevicesById = new TreeMap();
    /**
     * Final so that its identity as a lock never changes; its contents always mirror
     * remoteDevicesById's values in id order.
     */
    protected final ArrayList remoteDevices = new ArrayList();
    protected final ArrayList localDevices = new ArrayList();
    protected ArrayList listeners = new ArrayList();
    protected DeviceSource source;
    /**
     * False until a refresh finishes without an exception.
     */
    protected boolean localLoaded = false;
    protected boolean remoteLoaded = false;
    private static final String[] strings;

    /**
     * Fills the twelve-slot strings table, one slot per pass of the outer loop, and XORs each
     * character with one of five keys picked by its index modulo 5. The field is assigned only
     * when the last slot has been stored.
     */
    static
    {
        String[] decoded = new String[12];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        decode:
        while (true)
        {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int ready;
            if (length == 1)
            {
                ready = 0;
            }
            else
            {
                ready = 1;
            }
            while (true)
            {
                if (ready == 0)
                {
                    char[] work = buffer;
                    int at = pos;
                    while (true)
                    {
                        char ch = work[at];
                        int key;
                        switch (pos % 5)
                        {
                            case 0:
                                key = 92;
                                break;
                            case 1:
                                key = 9;
                                break;
                            case 2:
                                key = 3;
                                break;
                            case 3:
                                key = 78;
                                break;
                            default:
                                key = 5;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if ((limit = limit) != 0)
                        {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    ready = 1;
                    continue;
                }
                if ((limit = limit) <= pos)
                {
                    String value = new String(buffer).intern();
                    int remaining = limit;
                    switch (current)
                    {
                        case 0:
                            target[slot] = value;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            target[slot] = value;
                            target = decoded;
                            slot = 3;
                            encoded = "";
                            step = 2;
                            continue decode;
                        case 2:
                            target[slot] = value;
                            target = decoded;
                            slot = 4;
                            encoded = "";
                            step = 3;
                            continue decode;
                        case 3:
                            target[slot] = value;
                            target = decoded;
                            slot = 5;
                            encoded = "";
                            step = 4;
                            continue decode;
                        case 4:
                            target[slot] = value;
                            target = decoded;
                            slot = 6;
                            encoded = "";
                            step = 5;
                            continue decode;
                        case 5:
                            target[slot] = value;
                            target = decoded;
                            slot = 7;
                            encoded = "";
                            step = 6;
                            continue decode;
                        case 6:
                            target[slot] = value;
                            target = decoded;
                            slot = 8;
                            encoded = "";
                            step = 7;
                            continue decode;
                        case 7:
                            target[slot] = value;
                            target = decoded;
                            slot = 9;
                            encoded = "";
                            step = 8;
                            continue decode;
                        case 8:
                            target[slot] = value;
                            target = decoded;
                            slot = 10;
                            encoded = "";
                            step = 9;
                            continue decode;
                        case 9:
                            target[slot] = value;
                            target = decoded;
                            slot = 11;
                            encoded = "";
                            step = 10;
                            continue decode;
                        case 10:
                            target[slot] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                ready = 0;
            }
        }
    }
}
