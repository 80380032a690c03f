package un.broker.admitmsel;

/**
 * Constants of the admitted-items selection binder.
 */
public interface C_AdmItmSel {
}
