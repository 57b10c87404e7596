package tw.com.obterel.virtualization;

/**
 * Value returned by AtenVirtualMachine.getPowerState.
 */
public enum AtenPowerState {
	UNKNOWN, // VM state unknown
	POWER_ON, // VM power on
	POWER_OFF, // VM power off
	SUSPENED // VM state suspended
}
