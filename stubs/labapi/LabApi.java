/*
 * Stand-in for the lab's HTTP API, which these machines can't reach. It serves the paths that
 * br.com.vallador.service.CustomerService calls, from its own data file stubs/labapi.json, on
 * 127.0.0.1. The tests start it in-process; the README starts it with: LabApi <port> (0 = any free
 * port). Run it from the project's root, since it reads stubs/labapi.json and the app's
 * src/main/res/values/strings.xml (the public token).
 */
package labapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class LabApi {

    static class User {
        String chave, senha, tipo, nome;
        List<Integer> exames;
    }

    static class Exam {
        int id;
        String numero, nomePaciente, medicoRequisitante, dataRecepcao, dataLiberacao;
    }

    /** One entry of the public lists: convênios, serviços and locais. */
    static class Item {
        int id;
        String nome;
    }

    static class Data {
        List<User> usuarios;
        List<Exam> exames;
        Map<String, List<Item>> publico;
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final DateTimeFormatter FILTER_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final Data data;
    private final String publicToken;
    private final Map<String, User> tokens = new ConcurrentHashMap<>();

    private LabApi(Data data, String publicToken) {
        this.data = data;
        this.publicToken = publicToken;
    }

    public static HttpServer start(int port) throws IOException {
        Data data = GSON.fromJson(Files.readString(Paths.get("stubs/labapi.json")), Data.class);
        Matcher token = Pattern.compile("<string name=\"token\">([^<]*)</string>")
                .matcher(Files.readString(Paths.get("src/main/res/values/strings.xml")));
        token.find();
        LabApi api = new LabApi(data, token.group(1));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", api::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("LabApi listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (method.equals("GET") && path.endsWith("/") && data.publico.containsKey(path.replace("/", ""))) {
                publicList(exchange, path.replace("/", ""));
            } else if (method.equals("POST") && path.equals("/autenticar")) {
                authenticate(exchange, GSON.fromJson(body, new TypeToken<Map<String, String>>() {}.getType()));
            } else if (method.equals("POST") && path.equals("/exames/")) {
                exams(exchange, GSON.fromJson(body, new TypeToken<Map<String, String>>() {}.getType()));
            } else if (method.equals("GET") && path.matches("/exame/\\d+")) {
                pdf(exchange, Integer.parseInt(path.substring("/exame/".length())));
            } else {
                send(exchange, 404, "Recurso não encontrado");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "Requisição inválida");
        }
    }

    private void publicList(HttpExchange exchange, String name) throws IOException {
        if (!publicToken.equals(exchange.getRequestHeaders().getFirst("x-public-token"))) {
            send(exchange, 401, "Token público inválido");
            return;
        }
        send(exchange, 200, GSON.toJson(Collections.singletonMap(name, data.publico.get(name))));
    }

    private void authenticate(HttpExchange exchange, Map<String, String> body) throws IOException {
        for (User user : data.usuarios) {
            if (user.chave.equals(body.get("chave")) && user.senha.equals(body.get("senha"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                send(exchange, 200, GSON.toJson(Map.of("tipo", user.tipo, "token", token)));
                return;
            }
        }
        send(exchange, 401, "Chave ou senha inválida");
    }

    private User user(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("x-access-token");
        User user = token == null ? null : tokens.get(token);
        if (user == null) send(exchange, 401, "Sessão inválida, entre novamente");
        return user;
    }

    private void exams(HttpExchange exchange, Map<String, String> q) throws IOException {
        User user = user(exchange);
        if (user == null) return;
        String etapa = q.get("etapa");
        List<Exam> found = data.exames.stream()
                .filter(e -> user.exames.contains(e.id))
                .filter(e -> contains(e.nomePaciente, q.get("q")))
                .filter(e -> contains(e.medicoRequisitante, q.get("medicoRequisitante")))
                .filter(e -> etapa == null || etapa.equals("Liberado") == (e.dataLiberacao != null))
                .filter(e -> within(e.dataLiberacao, q.get("dataLiberacaoInicio"), q.get("dataLiberacaoFim")))
                .filter(e -> within(e.dataRecepcao, q.get("dataRecepcaoInicio"), q.get("dataRecepcaoFim")))
                .skip(Integer.parseInt(q.getOrDefault("offset", "0")))
                .limit(Integer.parseInt(q.getOrDefault("max", "20")))
                .collect(Collectors.toList());
        send(exchange, 200, GSON.toJson(Collections.singletonMap("exames", found)));
    }

    private static boolean contains(String value, String filter) {
        return filter == null || (value != null && value.toLowerCase().contains(filter.toLowerCase()));
    }

    /** Inclusive day bounds given as dd/MM/yyyy; a value outside a set bound, or none, fails. */
    private static boolean within(String dateTime, String from, String to) {
        if (from == null && to == null) return true;
        if (dateTime == null) return false;
        LocalDate day = LocalDate.parse(dateTime.substring(0, 10));
        return (from == null || !day.isBefore(LocalDate.parse(from, FILTER_DATE)))
                && (to == null || !day.isAfter(LocalDate.parse(to, FILTER_DATE)));
    }

    private void pdf(HttpExchange exchange, int id) throws IOException {
        User user = user(exchange);
        if (user == null) return;
        for (Exam e : data.exames) {
            if (e.id == id && user.exames.contains(id) && e.dataLiberacao != null) {
                byte[] pdf = onePagePdf("Exame " + e.numero + " - " + e.nomePaciente);
                send(exchange, 200, Base64.getEncoder().encodeToString(pdf));
                return;
            }
        }
        send(exchange, 404, "Laudo não disponível");
    }

    /** A one-page PDF showing one line of text in Helvetica. */
    private static byte[] onePagePdf(String text) {
        String content = "BT /F1 16 Tf 50 780 Td (" + text.replaceAll("([()\\\\])", "\\\\$1") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String type = body.startsWith("{") ? "application/json" : "text/plain";
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
