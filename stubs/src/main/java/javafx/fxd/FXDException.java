// Stand-in for javafx.fxd.FXDException of the JavaFX 1.x FXD format loader, which no served package
// provides: the error a load of FXD content reports (a missing file, or the format itself, which this
// program can no longer read; see FXDLoader).
package javafx.fxd;

public class FXDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FXDException(String message) {
        super(message);
    }

    public FXDException(String message, Throwable cause) {
        super(message, cause);
    }
}
