/*
 * Describes the UPC-E enable option as a Boolean setting built on ReadOnlySetting, identified by
 * the string in UPCE_ENABLE, with overrides for its key, its default, a read, a default-value
 * check and a write that reports an int status.
 */
package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

class UPCESettings$EnableSetting extends ReadOnlySetting<Boolean>{
		public static final String UPCE_ENABLE = "upce_enable";

		@Override
		public String getKey() { throw new RuntimeException("stub"); }

		@Override
		public int set(Boolean value) { throw new RuntimeException("stub"); }

		@Override
		public Boolean getDefault() { throw new RuntimeException("stub"); }

		@Override
		public boolean isDefaultValue() { throw new RuntimeException("stub"); }

		@Override
		public Boolean get() { throw new RuntimeException("stub"); }
	}
