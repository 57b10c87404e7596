package tw.com.obterel.virtualization;

/**
 * Value returned by AtenVirtualMachine.getGuestToolState.
 */
public class AtenGuestToolStatus {
}
