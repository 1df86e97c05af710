// Stand-in for a web map tile server (and for the desktop tool that packs map files): serves HTTP on
// 127.0.0.1 and answers each tile request with a PNG drawn for it, showing its x, y and zoom.
// Usage: java -cp target/classes tiles.TileServer [port]             (default 8088, Settings.tileBaseUrl)
//        java -cp target/classes tiles.TileServer pack <file> <lat> <lon> <zoom> <fromZoom> <toZoom>
// Requests: /tile?x=X&y=Y&z=Z&t=T, /tile?x=X&y=Y&zoom=18-Z, /tile/Z/X/Y.png?t=T, /tile?q=QUADKEY.
// Type T 3 (mod 4) is the overlay of a hybrid map: lines and text on a transparent ground.
package tiles;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

public class TileServer {

    /** Draws the tile x, y of zoom level z (the program's zoom: 1 is the whole world) as a PNG. */
    public static byte[] draw(int x, int y, int z, int type) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        boolean overlay = type % 4 == 3;
        if (!overlay) {
            g.setColor(Color.getHSBColor(((x * 7 + y * 3 + z * 5) % 12) / 12f, 0.3f, 1f));
            g.fillRect(0, 0, 256, 256);
        }
        g.setColor(overlay ? Color.RED : Color.DARK_GRAY);
        g.setStroke(new BasicStroke(3));
        g.drawRect(1, 1, 253, 253);
        g.drawLine(0, 128, 256, 128);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString("x=" + x + " y=" + y, 20, overlay ? 160 : 100);
        g.drawString("z=" + z + (type >= 0 ? " t=" + type : ""), 20, overlay ? 190 : 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Starts the server on 127.0.0.1:port; stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tile", exchange -> {
            byte[] png;
            try {
                Map<String, String> params = new HashMap<>();
                String query = exchange.getRequestURI().getQuery();
                for (String param : query == null ? new String[0] : query.split("&")) {
                    int eq = param.indexOf('=');
                    params.put(param.substring(0, eq), param.substring(eq + 1));
                }
                int type = Integer.parseInt(params.getOrDefault("t", "-1"));
                String[] path = exchange.getRequestURI().getPath().replace(".png", "").split("/");
                if (path.length == 5) { // /tile/z/x/y
                    png = draw(Integer.parseInt(path[3]), Integer.parseInt(path[4]), Integer.parseInt(path[2]), type);
                } else if (params.containsKey("q")) {
                    String key = params.get("q");
                    int x = 0, y = 0;
                    for (char c : key.toCharArray()) {
                        x = x * 2 + (c - '0') % 2;
                        y = y * 2 + (c - '0') / 2;
                    }
                    png = draw(x, y, key.length() + 1, type);
                } else {
                    int z = params.containsKey("zoom") ? 18 - Integer.parseInt(params.get("zoom")) : Integer.parseInt(params.get("z"));
                    png = draw(Integer.parseInt(params.get("x")), Integer.parseInt(params.get("y")), z, type);
                }
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        return server;
    }

    /**
     * Writes a packed map: header (degrees and minutes of the centre, zoom, tile count), one 21-byte
     * record per tile (x, y, zoom, a spare byte, size, offset into the images), then the images.
     * tiles holds {x, y, zoom} triples.
     */
    public static byte[] pack(double lat, double lon, int zoom, int[][] tiles) throws IOException {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream images = new ByteArrayOutputStream();
        DataOutputStream rec = new DataOutputStream(index);
        for (int[] t : tiles) {
            byte[] png = draw(t[0], t[1], t[2], -1);
            rec.writeInt(t[0]);
            rec.writeInt(t[1]);
            rec.writeInt(t[2]);
            rec.writeByte(0);
            rec.writeInt(png.length);
            rec.writeInt(images.size());
            images.write(png);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[] {(byte) lat, (byte) Math.round(lat % 1 * 60), (byte) lon, (byte) Math.round(lon % 1 * 60), (byte) zoom});
        out.writeInt(tiles.length);
        index.writeTo(out);
        images.writeTo(out);
        return file.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0 && args[0].equals("pack")) {
            int from = Integer.parseInt(args[5]), to = Integer.parseInt(args[6]);
            java.util.List<int[]> tiles = new java.util.ArrayList<>();
            for (int z = from; z <= to; z++) {
                for (int i = 0; i < 1 << 2 * (z - 1); i++) {
                    tiles.add(new int[] {i % (1 << (z - 1)), i >> (z - 1), z});
                }
            }
            try (FileOutputStream f = new FileOutputStream(args[1])) {
                f.write(pack(Double.parseDouble(args[2]), Double.parseDouble(args[3]), Integer.parseInt(args[4]), tiles.toArray(new int[0][])));
            }
            return;
        }
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("Tile server on http://127.0.0.1:" + (args.length > 0 ? args[0] : "8088") + "/tile");
    }
}
