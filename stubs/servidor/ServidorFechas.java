// Stand-in for the date server behind https://scanner.example/krack.php, which can't be had here.
// GET /krack.php?model=<model> looks the model up in modelos.txt (one "model yyyy-MM-dd" a line,
// models as the app sends them) and answers [{"fecha":"yyyy-MM-dd"}], or [null] when the model
// is unknown. Run it from the project's root: java stubs/servidor/ServidorFechas.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ServidorFechas {

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        Map<String, String> fechas = new HashMap<>();
        for (String linea : Files.readAllLines(Paths.get("stubs/servidor/modelos.txt"))) {
            String[] partes = linea.trim().split("\\s+");
            if (partes.length == 2) {
                fechas.put(partes[0], partes[1]);
            }
        }
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/krack.php", intercambio -> {
            String fecha = fechas.get(modelo(intercambio));
            String respuesta = fecha == null ? "[null]" : "[{\"fecha\":\"" + fecha + "\"}]";
            System.out.println(intercambio.getRequestURI() + " -> " + respuesta);
            byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
            intercambio.getResponseHeaders().set("Content-Type", "application/json");
            intercambio.sendResponseHeaders(200, cuerpo.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(cuerpo);
            }
        });
        servidor.start();
        System.out.println("ServidorFechas en http://127.0.0.1:" + servidor.getAddress().getPort() + "/krack.php");
    }

    private static String modelo(HttpExchange intercambio) {
        String consulta = intercambio.getRequestURI().getRawQuery();
        for (String par : consulta == null ? new String[0] : consulta.split("&")) {
            if (par.startsWith("model=")) {
                return URLDecoder.decode(par.substring(6), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
