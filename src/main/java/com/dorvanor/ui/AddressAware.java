/*
 * Lets an implementer be handed an AddressText widget through one setter.
 */
package com.dorvanor.ui;

public interface AddressAware {
	void setAddressWidget(AddressText addressText);
}
