// Stand-in for the JavaFX 2.x/8 builder javafx.scene.web.WebViewBuilder (builders were removed in JavaFX 9):
// only the setters this program calls.
package javafx.scene.web;

import javafx.scene.NodeBuilder;
import javafx.util.Builder;

public class WebViewBuilder<B extends WebViewBuilder<B>> extends NodeBuilder<B> implements Builder<WebView> {
    protected WebViewBuilder() {
    }

    public static WebViewBuilder<?> create() {
        return new WebViewBuilder<>();
    }

    public B prefWidth(double v) { return set((WebView x) -> x.setPrefWidth(v)); }
    public B prefHeight(double v) { return set((WebView x) -> x.setPrefHeight(v)); }

    @Override
    public WebView build() {
        WebView x = new WebView();
        applyTo(x);
        return x;
    }
}
