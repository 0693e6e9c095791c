// Stand-in for the libvlc Android binding (not served by any registry in the form DVlcPlayer
// uses): only the members DVlcPlayer calls.
package org.videolan.libvlc;

public class LibVlcException extends Exception {
    private static final long serialVersionUID = 1L;

    public LibVlcException(String message) {
        super(message);
    }
}
