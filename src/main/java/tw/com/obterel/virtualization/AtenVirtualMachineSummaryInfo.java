package tw.com.obterel.virtualization;

/**
 * Value returned by AtenVirtualMachine.getVirtualMachineSummaryInfo.
 */
public class AtenVirtualMachineSummaryInfo {
}
