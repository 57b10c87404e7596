/*
 * Declares an abstract virtual machine entity whose subclasses supply its info, power state, power
 * and guest actions, snapshots and guest tool status, while the entity itself reports no children.
 */
package tw.com.obterel.virtualization;

import java.util.List;

public abstract class AtenVirtualMachine extends AtenManagedEntity {

	@Override
	public List<AtenManagedEntity> getChildren() {
		// Returns null rather than an empty list, so callers must check for null before iterating.
		return null;
	}
	
	public abstract AtenVirtualMachineInfo getVirtualMachineInfo();
	public abstract AtenVirtualMachineSummaryInfo getVirtualMachineSummaryInfo();
	public abstract AtenPowerState getPowerState();
	
	public abstract void powerOff();
	public abstract void powerSuspend();
	public abstract void powerOn();
	public abstract void powerReset();
	public abstract void rebootGuest();
	public abstract void shutdownGuest();
	public abstract void createSnapshot(String vmSnapShotName,String description);
	public abstract void deleteSnapshot(String snapShotName);
	public abstract void clearSnapshot();
	public abstract AtenGuestToolStatus getGuestToolState();
}
