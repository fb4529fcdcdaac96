// Stand-in for a world's game client, served by stubs/download-host.sh: prints which world jar it is
// (the Implementation-Title of its manifest) and its own path, then exits 0.
import java.util.jar.JarFile;

public class StandInClient {

    public static void main(String[] args) throws Exception {
        String path = StandInClient.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        JarFile jar = new JarFile(path);
        String world = jar.getManifest().getMainAttributes().getValue("Implementation-Title");
        jar.close();
        System.out.println("Stand-in client " + world + " started from " + path);
    }
}
