package at.letto.math.dto;

import java.io.Serializable;

/** Validierungsinformation einer Subfrage */
public class ValidationInfoDto implements Serializable {
}
