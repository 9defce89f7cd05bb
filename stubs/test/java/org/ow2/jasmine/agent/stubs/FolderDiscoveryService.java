package org.ow2.jasmine.agent.stubs;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.ow2.jasmine.agent.common.discovery.Application;
import org.ow2.jasmine.agent.common.discovery.ApplicationDiscoveryService;

/**
 * Stand-in for an agent's application discovery service: each sub-folder of a folder is one
 * application of the given type, rooted at the sub-folder's path, with the properties of its
 * application.properties file when there is one and the "state" value of that file as state.
 */
public class FolderDiscoveryService implements ApplicationDiscoveryService {

    private final String id;
    private final String type;
    private final File folder;

    public FolderDiscoveryService(String id, String type, File folder) {
        this.id = id;
        this.type = type;
        this.folder = folder;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public List<Application> discoverApplications() {
        File[] dirs = folder.listFiles(File::isDirectory);
        if (dirs == null) {
            throw new UncheckedIOException(new IOException(folder + " is not a readable folder"));
        }
        Arrays.sort(dirs);
        List<Application> found = new ArrayList<Application>();
        for (File dir : dirs) {
            Application app = new Application(type, dir.getPath());
            File file = new File(dir, "application.properties");
            if (file.isFile()) {
                Properties props = new Properties();
                try (Reader in = new FileReader(file)) {
                    props.load(in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                HashMap<String, String> map = new HashMap<String, String>();
                for (String name : props.stringPropertyNames()) {
                    map.put(name, props.getProperty(name));
                }
                app.setApplicationProperties(map);
                app.setState(props.getProperty("state"));
            }
            found.add(app);
        }
        return found;
    }
}
