package oracle.goldengate.datasource.conf;

/**
 * Stand-in for the host adapter framework: the host's property names.
 */
public class PropertyOption {
  public static class Prop {
    public static final String MDP_KEY_PREFIX = "gg.mdp.";
  }
}
