package melnoRa;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.primefaces.model.TreeNode;

/** Clipboard entry of the workspace: the copied (or cut) object and the node it came from. */
@Getter
@AllArgsConstructor
public class CopyObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final TreeNode source;
    /**
     * All fields are final, so an entry cannot change once made.
     */
    private final Object copyObject;
    private final boolean cut;
}
