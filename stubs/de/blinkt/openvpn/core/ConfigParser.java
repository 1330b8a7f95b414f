/*
 * Stand-in for the OpenVPN client library (not served by any registry): reads an .ovpn text, one
 * directive a line, skipping blank lines and comments (# or ;), and keeping inline <tag>...</tag>
 * blocks whole.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class ConfigParser {
    private final StringBuilder config = new StringBuilder();
    private String server;

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String inlineTag = null;
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (inlineTag != null) {
                if (line.equals("</" + inlineTag + ">")) inlineTag = null;
            } else if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            } else if (line.startsWith("<")) {
                if (!line.matches("<[\\w-]+>")) throw new ConfigParseError("Malformed inline tag: " + line);
                inlineTag = line.substring(1, line.length() - 1);
            } else {
                String[] args = line.split("\\s+");
                // Only the first remote directive's server is kept here; the library's parser
                // turns each remote into its own connection entry of the profile.
                if (args[0].equals("remote") && server == null) {
                    if (args.length < 2) throw new ConfigParseError("remote needs a server name");
                    server = args[1];
                }
            }
            config.append(line).append('\n');
        }
        if (inlineTag != null) throw new ConfigParseError("No closing tag found for <" + inlineTag + ">");
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        if (config.length() == 0) throw new ConfigParseError("The config holds no directive");
        return new VpnProfile(config.toString(), server);
    }
}
