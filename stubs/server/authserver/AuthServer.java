/*
 * Stand-in for the auth server, a sign-in service that is not rebuilt here: a socket.io server on
 * 127.0.0.1 that answers the app's "qr-code" event {"0": code, "1": device token}. A new code is
 * bound to the token that sent it; later the same code is accepted from that token only.
 * Tests and the README's start run it; it is not part of the app.
 */
package authserver;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.pathmap.ServletPathSpec;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.json.JSONObject;

public class AuthServer {
    /** Each code that signed up, with the device token that it is bound to. */
    public final Map<String, String> bindings = new ConcurrentHashMap<>();
    private final Server jetty;

    public AuthServer(int port) throws Exception {
        final EngineIoServer engineIo = new EngineIoServer();
        new SocketIoServer(engineIo).namespace("/").on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            socket.on("qr-code", data -> answer(socket, data.length > 0 ? data[0] : null));
        });

        jetty = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                engineIo.handleRequest(new HttpServletRequestWrapper(request) {
                    @Override
                    public boolean isAsyncSupported() {
                        return false;
                    }
                }, response);
            }
        }), "/socket.io/*");
        NativeWebSocketServletContainerInitializer.configure(context, (servletContext, configuration) ->
                configuration.addMapping(new ServletPathSpec("/socket.io/*"), (request, response) -> new JettyWebSocketHandler(engineIo)));
        WebSocketUpgradeFilter.configure(context);
        jetty.setHandler(context);
        jetty.start();
    }

    private void answer(SocketIoSocket socket, Object data) {
        JSONObject message = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        String code = message.optString("0").trim();
        String token = message.optString("1").trim();
        if (code.isEmpty() || token.isEmpty()) {
            socket.send("bad-message", "Bad message: " + (code.isEmpty() ? "the code" : "the device token") + " is missing.");
            return;
        }
        String bound = bindings.putIfAbsent(code, token);
        if (bound == null) {
            socket.send("signup-success", "Code " + code + " is now bound to this device.");
        } else if (bound.equals(token)) {
            socket.send("auth-success", "Code " + code + " authenticated.");
        } else {
            socket.send("auth-failed", "Invalid/mismatched device token for code " + code + ".");
        }
    }

    public void stop() throws Exception {
        jetty.stop();
    }
}
