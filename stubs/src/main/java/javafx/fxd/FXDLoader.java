// Stand-in for javafx.fxd.FXDLoader, the JavaFX 1.x FXD format loader, which no served package provides
// and JavaFX 21 has no counterpart of. It cannot read the FXD format: loadContent checks that the content
// can be read and then reports the format as unsupported through FXDException. It gives no content.
package javafx.fxd;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class FXDLoader {

    /** Resolves the references of FXD content to objects outside it. */
    public interface ExternalResolver {
        Object resolve(String id, Class type, ResolutionContext context) throws FXDException;
    }

    /** Where a reference being resolved stands: the content being loaded. */
    public interface ResolutionContext {
    }

    private FXDLoader() {
    }

    public static FXDContent loadContent(String url, ExternalResolver resolver) throws FXDException {
        try (InputStream in = new URL(url).openStream()) {
            in.read();
        } catch (IOException e) {
            throw new FXDException("Cannot read FXD content " + url, e);
        }
        throw new FXDException("FXD content " + url + " cannot be loaded: the JavaFX 1.x FXD format is not supported");
    }
}
