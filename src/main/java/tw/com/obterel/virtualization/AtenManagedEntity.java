package tw.com.obterel.virtualization;

import java.util.List;

/**
 * An entity of a virtualization host, in a tree.
 */
public abstract class AtenManagedEntity {

	public abstract List<AtenManagedEntity> getChildren();
}
