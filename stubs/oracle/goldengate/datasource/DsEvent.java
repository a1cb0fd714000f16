package oracle.goldengate.datasource;

/**
 * Stand-in for the host adapter framework: a callback's event and the object it comes from.
 */
public class DsEvent {
  private final Object eventSource;

  public DsEvent(Object eventSource) {
    this.eventSource = eventSource;
  }

  public Object getEventSource() {
    return this.eventSource;
  }
}
