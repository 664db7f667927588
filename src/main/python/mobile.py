"""The client's module, started by ClientRuntime: serves the app's page to its WebView."""
import functools
import http.server
import os
import threading


def start(client, ui):
    """Makes the client folder, serves the ui folder on loopback at a free port, returns its URL."""
    os.makedirs(client, exist_ok=True)
    handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=ui)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", 0), handler)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return "http://127.0.0.1:%d/" % server.server_address[1]
