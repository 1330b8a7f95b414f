/*
 * Stand-in for the OpenVPN client library (not served by any registry): keeps each profile as a
 * file in the app's private storage, and the list of their UUIDs in the order they were added.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ProfileManager {
    private static final String LIST_FILE = "vpnprofiles";
    private static ProfileManager instance;

    private final File dir;
    private final List<VpnProfile> profiles = new ArrayList<>();

    private ProfileManager(Context context) {
        dir = context.getFilesDir();
        File list = new File(dir, LIST_FILE);
        try {
            if (!list.exists()) return;
            for (String uuid : Files.readAllLines(list.toPath())) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, uuid + ".vp")))) {
                    profiles.add((VpnProfile) in.readObject());
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Can't read the VPN profiles", e);
        }
    }

    /** The profiles of the app's storage; a new storage (a new install) gets a new list. */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null || !instance.dir.equals(context.getFilesDir())) {
            instance = new ProfileManager(context);
        }
        return instance;
    }

    public static void saveProfile(Context context, VpnProfile profile) throws IOException {
        File file = new File(context.getFilesDir(), profile.getUUID() + ".vp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(profile);
        }
    }

    public void addProfile(VpnProfile profile) {
        profiles.add(profile);
    }

    public void saveProfileList(Context context) throws IOException {
        List<String> uuids = new ArrayList<>();
        for (VpnProfile profile : profiles) uuids.add(profile.getUUID().toString());
        Files.write(new File(context.getFilesDir(), LIST_FILE).toPath(), uuids);
    }

    /** Of several profiles under one name, the one added last. */
    public VpnProfile getProfileByName(String name) {
        for (int i = profiles.size() - 1; i >= 0; i--) {
            if (profiles.get(i).mName.equals(name)) return profiles.get(i);
        }
        return null;
    }

    public VpnProfile get(String uuid) {
        for (VpnProfile profile : profiles) {
            if (profile.getUUID().toString().equals(uuid)) return profile;
        }
        return null;
    }
}
