/*
 * Converts speeds between meters per second, kilometers per hour, miles per hour and knots. Each
 * constant overrides the four abstract methods, taking a value in its own unit and returning it in
 * the target unit, so the constant on which the call is made names the source unit.
 */
package com.welvera.domovea.devices.enums;

public enum SpeedUnitEnum {
	METERS_PER_SECOND {
		@Override
		public double toMetersPerSecond(double speed) {
			return speed;
		}

		@Override
		public double toKilometersPerHour(double speed) {
			return speed * 3.6;
		}

		@Override
		public double toKnots(double speed) {
			// Uses 1852 m per nautical mile and 3600 s per hour, so 1 m/s becomes 3600/1852, about
			// 1.944 knots.
			return speed / 1852 * 3600;
		}

		@Override
		public double toMilesPerHour(double speed) {
			// Uses 1609.344 m per mile, so 1 m/s becomes about 2.237 mph.
			return speed / 1609.344 * 3600;
		}
	},

	KILOMETERS_PER_HOUR {
		@Override
		public double toMetersPerSecond(double speed) {
			return speed / 3.6;
		}

		@Override
		public double toKilometersPerHour(double speed) {
			return speed;
		}

		@Override
		public double toKnots(double speed) {
			// Converts km/h to meters per hour, then to nautical miles per hour; 100 km/h is about
			// 54.0 knots.
			return speed / 1852 * 1000;
		}

		@Override
		public double toMilesPerHour(double speed) {
			return speed / 1609.344 * 1000;
		}
	},

	MILES_PER_HOUR {
		@Override
		public double toMetersPerSecond(double speed) {
			return speed * 1609.344 / 3600;
		}

		@Override
		public double toKilometersPerHour(double speed) {
			return speed * 1609.344 / 1000;
		}

		@Override
		public double toKnots(double speed) {
			return speed * 1609.344 / 1852;
		}

		@Override
		public double toMilesPerHour(double speed) {
			return speed;
		}
	},

	KNOTS {
		@Override
		public double toMetersPerSecond(double speed) {
			return speed * 1852 / 3600;
		}

		@Override
		public double toKilometersPerHour(double speed) {
			return speed * 1852 / 1000;
		}

		@Override
		public double toKnots(double speed) {
			return speed;
		}

		@Override
		public double toMilesPerHour(double speed) {
			// Converts miles to meters, then meters to nautical miles; 10 mph is about 8.69 knots.
			return speed / 1609.344 * 1852;
		}
	};

	public abstract double toMetersPerSecond(double speed);

	public abstract double toKilometersPerHour(double speed);

	public abstract double toKnots(double speed);

	public abstract double toMilesPerHour(double speed);
}
