/*
 * Extends the abstract HttpClient by forwarding every method to a default client made once per
 * instance. Every query and every request goes straight to that delegate, so each instance behaves
 * exactly like a client from HttpClient.newHttpClient. Nothing here can be configured: timeouts,
 * redirects, proxies or executors can only be changed by changing how the delegate is built. Each
 * instance owns its own delegate, so two instances share no connections or state.
 */
package ch.jaldania.common.services;

import java.io.IOException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * An {@link HttpClient} with a public no-argument constructor, so that it can be produced for
 * injection. It passes every call to a client made by {@link HttpClient#newHttpClient()}.
 */
public class InjectableHttpClient extends HttpClient {

    /**
     * Built once when the instance is made; its settings are the defaults of
     * HttpClient.newHttpClient and never change afterwards.
     */
    private final HttpClient delegate = HttpClient.newHttpClient();

    @Override
    public Optional<CookieHandler> cookieHandler() {
        return delegate.cookieHandler();
    }

    @Override
    public Optional<Duration> connectTimeout() {
        return delegate.connectTimeout();
    }

    @Override
    public Redirect followRedirects() {
        return delegate.followRedirects();
    }

    @Override
    public Optional<ProxySelector> proxy() {
        return delegate.proxy();
    }

    @Override
    public SSLContext sslContext() {
        return delegate.sslContext();
    }

    @Override
    public SSLParameters sslParameters() {
        return delegate.sslParameters();
    }

    @Override
    public Optional<Authenticator> authenticator() {
        return delegate.authenticator();
    }

    @Override
    public Version version() {
        return delegate.version();
    }

    @Override
    public Optional<Executor> executor() {
        return delegate.executor();
    }

    @Override
    public <T> HttpResponse<T> send(final HttpRequest request, final HttpResponse.BodyHandler<T> responseBodyHandler) throws IOException, InterruptedException {
        // Blocks the calling thread until the response arrives or the call fails.
        return delegate.send(request, responseBodyHandler);
    }

    @Override
    public <T> CompletableFuture<HttpResponse<T>> sendAsync(final HttpRequest request, final HttpResponse.BodyHandler<T> responseBodyHandler) {
        // Returns at once; the future completes with the response, or exceptionally if the request
        // fails.
        return delegate.sendAsync(request, responseBodyHandler);
    }

    @Override
    public <T> CompletableFuture<HttpResponse<T>> sendAsync(final HttpRequest request, final HttpResponse.BodyHandler<T> responseBodyHandler,
                                                            final HttpResponse.PushPromiseHandler<T> pushPromiseHandler) {
        // Server push promises are passed to the given handler.
        return delegate.sendAsync(request, responseBodyHandler, pushPromiseHandler);
    }
}
