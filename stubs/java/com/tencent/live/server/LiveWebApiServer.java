package com.tencent.live.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.live.ResponseData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the live-class web API, which cannot be had here: an HTTP server on 127.0.0.1 with the
 * five endpoints that com.tencent.live.LiveNetUtil calls and the room's FLV stream at /live/ROOMID.flv.
 * Its answers are computed from a room data file (stubs/room.json) and what was sent to it; the room is
 * live from the moment the server starts for liveSeconds, and the stream flows only while it is live.
 */
public class LiveWebApiServer {
    private static final byte[] FLV_HEADER = {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0};

    private final Room room;
    private final HttpServer server;
    private final long startMillis = System.currentTimeMillis();
    public final Set<String> joined = new HashSet<>();//查询过直播间的人
    public final Map<String, String> signs = new HashMap<>();//签到的人及其照片
    public final Set<String> hands = new HashSet<>();//举手的人
    public final Map<String, Boolean> mixStreams = new HashMap<>();//连麦混流开关

    /**
     * The room data file's fields.
     */
    private static class Room {
        String uuid;
        String appKey;
        String roomId;
        String anchorName;
        boolean isSign;
        boolean isNeedPicture;
        boolean isAllMute;
        boolean isAllSpeak;
        long liveSeconds;
    }

    private LiveWebApiServer(String roomFile, int port) throws IOException {
        room = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(roomFile)), StandardCharsets.UTF_8), Room.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (exchange.getRequestURI().getPath().startsWith("/live/")) {
                        stream(exchange);
                    } else {
                        respond(exchange);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /**
     * port 0: any free port.
     */
    public static LiveWebApiServer start(String roomFile, int port) throws IOException {
        return new LiveWebApiServer(roomFile, port);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * liveRootUrl for needData: the method name follows it.
     */
    public int port() {
        return server.getAddress().getPort();
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public String flvUrl() {
        return rootUrl() + "live/" + room.roomId + ".flv";
    }

    private boolean isLive() {
        return System.currentTimeMillis() < startMillis + room.liveSeconds * 1000;
    }

    private void stream(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/live/" + room.roomId + ".flv") || !isLive()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        out.write(FLV_HEADER);
        // Every chunk after the header is 2048 zero bytes written every 100 ms, not encoded audio
        // or video tags as a real live FLV stream carries, so a player gets a connection that
        // stays open but nothing it can decode.
        byte[] chunk = new byte[2048];
        try {
            while (isLive()) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the player went away
        }
    }

    private synchronized void respond(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        InputStream in = exchange.getRequestBody();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String method = exchange.getRequestURI().getPath().substring(1);
        byte[] json = new Gson().toJson(answer(method, query, body)).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, json.length);
        exchange.getResponseBody().write(json);
    }

    private ResponseData<?> answer(String method, Map<String, String> query, String body) {
        boolean ourRoom = room.uuid.equals(query.get("liveRoomUuid")) || room.roomId.equals(query.get("roomId"));
        if (!room.appKey.equals(query.get("appKey")) || !ourRoom) {
            return ResponseData.failureMessage("直播间不存在或appKey错误");
        }
        String personId = query.get("personId");
        Map<String, Object> data = new HashMap<>();
        switch (method) {
            case "queryOneLtLiveRoomIsSigning":
                joined.add(personId);
                data.put("isSign", room.isSign);
                data.put("isNeedPicture", room.isNeedPicture);
                data.put("isAllMute", room.isAllMute);
                data.put("isAllSpeak", room.isAllSpeak);
                return ResponseData.returnData(data);
            case "handleLtLiveClassSign":
                if (room.isNeedPicture && !Boolean.parseBoolean(query.get("lianMai")) && body.isEmpty()) {
                    return ResponseData.failureMessage("签到需要上传照片");
                }
                signs.put(personId, body);
                return ResponseData.returnData(true);
            case "handleLtLiveClassHandUp":
                hands.add(personId);
                return ResponseData.returnData(true);
            case "ltLiveMixStream":
                mixStreams.put(personId, Boolean.parseBoolean(query.get("lianMai")));
                return ResponseData.returnData(true);
            case "ltClassEndLiveRoom":
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long endMillis = startMillis + room.liveSeconds * 1000;
                data.put("startTime", format.format(new Date(startMillis)));
                if (!isLive()) {
                    data.put("endTime", format.format(new Date(endMillis)));
                }
                data.put("personName", room.anchorName);
                data.put("liveTimeTotal", (Math.min(System.currentTimeMillis(), endMillis) - startMillis) / 1000);
                data.put("joinTotal", joined.size());
                data.put("msgTotal", signs.size() + hands.size());
                return ResponseData.returnData(data);
            default:
                return ResponseData.failureMessage("没有这个接口：" + method);
        }
    }
}
