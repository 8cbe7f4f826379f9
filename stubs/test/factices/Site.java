// Remplaçant du site de caisse (serveur absent ici) : un HttpServer du JDK sur 127.0.0.1,
// port libre, qui sert un texte à un chemin (la fiche /appli/info ou /app/info d'un site)
// et un logo PNG à /logo.png ; 404 ailleurs. Chaque requête est notée avec son User-Agent.
package factices;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class Site implements AutoCloseable {

    public final List<String> requetes = new CopyOnWriteArrayList<>();
    private final HttpServer serveur;

    public Site(String chemin, String texte) throws IOException {
        serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/", e -> {
            String p = e.getRequestURI().getPath();
            requetes.add(p + " " + e.getRequestHeaders().getFirst("User-Agent"));
            byte[] b = p.equals(chemin) ? texte.getBytes(StandardCharsets.UTF_8)
                : p.equals("/logo.png") ? logo() : null;
            e.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) e.getResponseBody().write(b);
            e.close();
        });
        serveur.start();
    }

    public String adresse() { return "http://127.0.0.1:" + serveur.getAddress().getPort(); }

    private static byte[] logo() throws IOException {
        // The logo is always this fixed 8×8 single-colour image, whatever the site.
        BufferedImage i = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) i.setRGB(x, y, 0x1565C0);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(i, "png", o);
        return o.toByteArray();
    }

    @Override
    public void close() { serveur.stop(0); }
}
