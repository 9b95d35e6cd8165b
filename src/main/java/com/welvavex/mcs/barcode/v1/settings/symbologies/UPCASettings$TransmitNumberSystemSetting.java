/*
 * Describes a Boolean setting on ReadOnlySetting identified by the string in KEY, with overrides
 * for its key, default, read and an int-returning write; it does not override isDefaultValue, so
 * it inherits that check.
 */
package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

class UPCASettings$TransmitNumberSystemSetting extends ReadOnlySetting<Boolean>{
		public static final String KEY = "upca_transmit_numsys";

		@Override
		public Boolean getDefault() { throw new RuntimeException("stub"); }

		@Override
		public String getKey() { throw new RuntimeException("stub"); }

		@Override
		public int set(Boolean value) { throw new RuntimeException("stub"); }

		@Override
		public Boolean get() { throw new RuntimeException("stub"); }
	}
