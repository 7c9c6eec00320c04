package testEjb;

import javax.faces.push.PushContext;

import lombok.AllArgsConstructor;

/** Carries progress messages of a background job to a push channel. */
@AllArgsConstructor
public class InfoObject {

    private final PushContext ctx;

    public void send(String msg) {
        // Forwards msg unchanged to the push channel given at construction.
        ctx.send(msg);
    }
}
