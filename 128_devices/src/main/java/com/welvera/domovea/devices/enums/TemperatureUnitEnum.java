/*
 * Converts temperatures among Celsius, Fahrenheit and Kelvin. Each constant overrides the to-unit
 * methods for values given in its own unit. convert is called on the target unit and delegates to
 * the source unit's matching method, so KELVIN.convert(t, CELSIUS) runs CELSIUS.toKelvin(t). The
 * base methods throw AbstractMethodError, but all three constants override all four methods.
 */
package com.welvera.domovea.devices.enums;

/**Device unit temperature (Celsius, Fahrenheit or Kelvin)**/
public enum TemperatureUnitEnum {
	
	CELSIUS("Celsius", "°C") {
		@Override
		public float toCelsius(float value){
			return value;
		}
		
		@Override
		public float toFahrenheit(float value){
			// For example, 20 °C gives 20*9/5+32 = 68 °F.
			return value * 9f / 5f + 32f;
		}
		
		@Override
		public float toKelvin(float value){
			return value + 273.15f;
		}
		
		@Override
		public float convert(float sourceTemperature, TemperatureUnitEnum sourceUnit){
			return sourceUnit.toCelsius(sourceTemperature);
		}
		
	},
	FAHRENHEIT("Fahrenheit", "°F"){
		@Override
		public float toCelsius(float value){
			return (value - 32f) * 5f / 9f;
		}
		
		@Override
		public float toFahrenheit(float value){
			return value;
		}
		
		@Override
		public float toKelvin(float value){
			// Adds 459.67 and then scales by 5/9, so 32 °F gives 491.67*5/9 = 273.15 K.
			return (value + 459.67f) * 5f / 9f;
		}
		
		@Override
		public float convert(float sourceTemperature, TemperatureUnitEnum sourceUnit){
			return sourceUnit.toFahrenheit(sourceTemperature);
		}
		
	},
	KELVIN("Kelvin", "°K"){
		@Override
		public float toCelsius(float value){
			return value - 273.15f;
		}
		
		@Override
		public float toFahrenheit(float value){
			// Reverses the Fahrenheit-to-Kelvin step, so 273.15 K gives 273.15*9/5-459.67 = 32 °F.
			return value * 9f / 5f - 459.67f;
		}
		
		@Override
		public float toKelvin(float value){
			return value;
		}
		
		@Override
		public float convert(float sourceTemperature, TemperatureUnitEnum sourceUnit){
			return sourceUnit.toKelvin(sourceTemperature);
		}
		
	};
	
	private final String name;
	private final String unit;
	
	private TemperatureUnitEnum(String name, String unit) {
		this.name = name;
		this.unit = unit;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getUnit() {
		return this.unit;
	}
	
	/**
	 * Compares against the full name, such as "Celsius", and not the symbol. A null argument
	 * returns false instead of throwing.
	 */
	public boolean equalsUnit(String name) {
    	return (name == null ? false : this.name.equals(name));
    }
	
	public float convert(float sourceTemperature, TemperatureUnitEnum sourceUnit) {
		throw new AbstractMethodError();
    }
	
	public float toCelsius(float value) {
		throw new AbstractMethodError();
	}
	
	public float toFahrenheit(float value) {
		throw new AbstractMethodError();
	}
	
	public float toKelvin(float value) {
		throw new AbstractMethodError();
	}

}
