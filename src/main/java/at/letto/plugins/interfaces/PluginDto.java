package at.letto.plugins.interfaces;

import java.io.Serializable;

/** Daten eines Plugins einer Subfrage */
public class PluginDto implements Serializable {
}
