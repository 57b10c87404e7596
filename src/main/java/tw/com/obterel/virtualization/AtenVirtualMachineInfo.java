package tw.com.obterel.virtualization;

/**
 * Value returned by AtenVirtualMachine.getVirtualMachineInfo.
 */
public class AtenVirtualMachineInfo {
}
