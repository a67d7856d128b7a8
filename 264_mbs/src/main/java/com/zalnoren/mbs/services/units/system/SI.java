package com.zalnoren.mbs.services.units.system;

import com.zalnoren.mbs.impl.services.units.UnitNumbers;
import com.zalnoren.mbs.impl.services.units.Util;
import com.zalnoren.mbs.impl.services.units.system.SIPrefix;
import com.zalnoren.mbs.impl.services.units.system.UnitPrefix;
import com.zalnoren.mbs.services.units.Operation;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.operation.DivideOperation;
import com.zalnoren.mbs.services.units.operation.ExponentiationOperation;
import com.zalnoren.mbs.services.units.operation.MultiplyOperation;
import com.zalnoren.mbs.services.units.operation.ShiftOperation;
import com.zalnoren.mbs.services.units.quantity.AbsoluteHumidity;
import com.zalnoren.mbs.services.units.quantity.AbsorbedDose;
import com.zalnoren.mbs.services.units.quantity.AbsorbedDoseRate;
import com.zalnoren.mbs.services.units.quantity.Acceleration;
import com.zalnoren.mbs.services.units.quantity.AmountConcentration;
import com.zalnoren.mbs.services.units.quantity.AmountOfSubstance;
import com.zalnoren.mbs.services.units.quantity.AngularAcceleration;
import com.zalnoren.mbs.services.units.quantity.AngularVelocity;
import com.zalnoren.mbs.services.units.quantity.ApparentEnergy;
import com.zalnoren.mbs.services.units.quantity.ApparentPower;
import com.zalnoren.mbs.services.units.quantity.Area;
import com.zalnoren.mbs.services.units.quantity.Capacitance;
import com.zalnoren.mbs.services.units.quantity.CatalyticActivity;
import com.zalnoren.mbs.services.units.quantity.CatalyticActivityConcentration;
import com.zalnoren.mbs.services.units.quantity.CurrentDensity;
import com.zalnoren.mbs.services.units.quantity.Density;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.quantity.DoseEquivalent;
import com.zalnoren.mbs.services.units.quantity.DynamicViscosity;
import com.zalnoren.mbs.services.units.quantity.ElectricCharge;
import com.zalnoren.mbs.services.units.quantity.ElectricChargeDensity;
import com.zalnoren.mbs.services.units.quantity.ElectricConductance;
import com.zalnoren.mbs.services.units.quantity.ElectricCurrent;
import com.zalnoren.mbs.services.units.quantity.ElectricFieldStrength;
import com.zalnoren.mbs.services.units.quantity.ElectricPotentialDifference;
import com.zalnoren.mbs.services.units.quantity.ElectricResistance;
import com.zalnoren.mbs.services.units.quantity.Energy;
import com.zalnoren.mbs.services.units.quantity.EnergyDensity;
import com.zalnoren.mbs.services.units.quantity.Force;
import com.zalnoren.mbs.services.units.quantity.ForceMoment;
import com.zalnoren.mbs.services.units.quantity.Frequency;
import com.zalnoren.mbs.services.units.quantity.HeatCapacity;
import com.zalnoren.mbs.services.units.quantity.HeatFluxDensity;
import com.zalnoren.mbs.services.units.quantity.Illuminance;
import com.zalnoren.mbs.services.units.quantity.Inductance;
import com.zalnoren.mbs.services.units.quantity.IonizingRadiationExposure;
import com.zalnoren.mbs.services.units.quantity.KinematicViscosity;
import com.zalnoren.mbs.services.units.quantity.Length;
import com.zalnoren.mbs.services.units.quantity.Luminance;
import com.zalnoren.mbs.services.units.quantity.LuminousFlux;
import com.zalnoren.mbs.services.units.quantity.LuminousIntensity;
import com.zalnoren.mbs.services.units.quantity.MagneticFieldStrength;
import com.zalnoren.mbs.services.units.quantity.MagneticFlux;
import com.zalnoren.mbs.services.units.quantity.MagneticFluxDensity;
import com.zalnoren.mbs.services.units.quantity.Mass;
import com.zalnoren.mbs.services.units.quantity.MolarEnergy;
import com.zalnoren.mbs.services.units.quantity.MolarEntropy;
import com.zalnoren.mbs.services.units.quantity.Permeability;
import com.zalnoren.mbs.services.units.quantity.Permittivity;
import com.zalnoren.mbs.services.units.quantity.PlaneAngle;
import com.zalnoren.mbs.services.units.quantity.Power;
import com.zalnoren.mbs.services.units.quantity.Precipitation;
import com.zalnoren.mbs.services.units.quantity.Pressure;
import com.zalnoren.mbs.services.units.quantity.Radiance;
import com.zalnoren.mbs.services.units.quantity.RadiantIntensity;
import com.zalnoren.mbs.services.units.quantity.RadionuclideActivity;
import com.zalnoren.mbs.services.units.quantity.RadonConcentration;
import com.zalnoren.mbs.services.units.quantity.ReactiveEnergy;
import com.zalnoren.mbs.services.units.quantity.ReactivePower;
import com.zalnoren.mbs.services.units.quantity.SolidAngle;
import com.zalnoren.mbs.services.units.quantity.SpecificElectricConductance;
import com.zalnoren.mbs.services.units.quantity.SpecificElectricResistance;
import com.zalnoren.mbs.services.units.quantity.SpecificEnergy;
import com.zalnoren.mbs.services.units.quantity.SpecificHeatCapacity;
import com.zalnoren.mbs.services.units.quantity.SpecificVolume;
import com.zalnoren.mbs.services.units.quantity.Speed;
import com.zalnoren.mbs.services.units.quantity.SurfaceChargeDensity;
import com.zalnoren.mbs.services.units.quantity.SurfaceDensity;
import com.zalnoren.mbs.services.units.quantity.SurfaceTension;
import com.zalnoren.mbs.services.units.quantity.Temperature;
import com.zalnoren.mbs.services.units.quantity.ThermalConductivity;
import com.zalnoren.mbs.services.units.quantity.Time;
import com.zalnoren.mbs.services.units.quantity.Volume;
import com.zalnoren.mbs.services.units.quantity.VolumetricFlowRate;
import com.zalnoren.mbs.services.units.quantity.Wavenumber;

import java.math.BigDecimal;

/**
 * The <a href="http://en.wikipedia.org/wiki/International_System_of_Units">
 * International System of Units (SI)</a> (Systèmes International) is a complete
 * system of units developed as part of an international standardization
 * process.
 */
public final class SI {
	/**
	 * Name of this measurement system.
	 */
	public static final String NAME = "SI";

	/**
	 * SI base unit for the quantity length. The basic symbol of this unit is m.
	 */
	public static final Unit<Length> METRE;

	/**
	 * SI base unit for the quantity mass. The basic symbol of this unit is kg.
	 */
	public static final Unit<Mass> KILOGRAM;

	/**
	 * SI base unit for the quantity time. The basic symbol of this unit is s.
	 */
	public static final Unit<Time> SECOND;

	/**
	 * SI base unit for the quantity electric current. The basic symbol of this
	 * unit is A.
	 */
	public static final Unit<ElectricCurrent> AMPERE;

	/**
	 * SI base unit for the quantity temperature. The basic symbol of this unit
	 * is K.
	 */
	public static final Unit<Temperature> KELVIN;

	/**
	 * SI base unit for the quantity amount of substance. The basic symbol of
	 * this unit is mol.
	 */
	public static final Unit<AmountOfSubstance> MOLE;

	/**
	 * SI base unit for the quantity luminous intensity. The basic symbol of
	 * this unit is cd.
	 */
	public static final Unit<LuminousIntensity> CANDELA;

	/**
	 * SI derived unit for the quantity area. The basic symbol of this unit is
	 * m^2 and by definition it is derived from m.
	 */
	public static final Unit<Area> SQUARE_METRE;

	/**
	 * SI derived unit for the quantity volume. The basic symbol of this unit is
	 * m^3 and by definition it is derived from m.
	 */
	public static final Unit<Volume> CUBIC_METRE;

	/**
	 * SI derived unit for the quantity speed. The basic symbol of this unit is
	 * m/s and by definition it is derived from m and s.
	 */
	public static final Unit<Speed> METRE_PER_SECOND;

	/**
	 * SI derived unit for the quantity acceleration. The basic symbol of this
	 * unit is m/s^2 and by definition it is derived from m and s.
	 */
	public static final Unit<Acceleration> METRE_PER_SECOND_SQUARED;

	/**
	 * SI derived unit for the quantity wavenumber. The basic symbol of this
	 * unit is m^-1 and by definition it is derived from m.
	 */
	public static final Unit<Wavenumber> RECIPROCAL_METRE;

	/**
	 * SI derived unit for the quantity density. The basic symbol of this unit
	 * is kg/m^3 and by definition it is derived from m and kg.
	 */
	public static final Unit<Density> KILOGRAM_PER_CUBIC_METRE;

	/**
	 * SI derived unit for the quantity surface density. The basic symbol of
	 * this unit is kg/m^2 and by definition it is derived from m and kg.
	 */
	public static final Unit<SurfaceDensity> KILOGRAM_PER_SQUARE_METRE;

	/**
	 * SI derived unit for the quantity specific volume. The basic symbol of
	 * this unit is m^3/kg and by definition it is derived from m and kg.
	 */
	public static final Unit<SpecificVolume> CUBIC_METRE_PER_KILOGRAM;

	/**
	 * SI derived unit for the quantity current density. The basic symbol of
	 * this unit is A/m^2 and by definition it is derived from m and A.
	 */
	public static final Unit<CurrentDensity> AMPERE_PER_SQUARE_METRE;

	/**
	 * SI derived unit for the quantity magnetic field strength. The basic
	 * symbol of this unit is A/m and by definition it is derived from m and A.
	 */
	public static final Unit<MagneticFieldStrength> AMPERE_PER_METRE;

	/**
	 * SI derived unit for the quantity amount concentration. The basic symbol
	 * of this unit is mol/m^3 and by definition it is derived from m and mol.
	 */
	public static final Unit<AmountConcentration> MOLE_PER_CUBIC_METRE;

	/**
	 * SI derived unit for the quantity luminance. The basic symbol of this unit
	 * is cd/m^2 and by definition it is derived from m and cd.
	 */
	public static final Unit<Luminance> CANDELA_PER_SQUARE_METRE;

	/**
	 * SI derived unit for the quantity dimensionless. The basic symbol of this
	 * unit is 1 and by definition this unit is a base unit.
	 */
	public static final Unit<Dimensionless> ONE;

	/**
	 * SI derived unit for the quantity kinematic viscosity. The basic symbol of
	 * this unit is m^2/s and by definition it is derived from m and s.
	 */
	public static final Unit<KinematicViscosity> SQUARE_METRE_PER_SECOND;

	/**
	 * SI derived unit for the quantity plane angle. The basic symbol of this
	 * unit is rad and by definition this unit is a base unit.
	 */
	public static final Unit<PlaneAngle> RADIAN;

	/**
	 * SI derived unit for the quantity solid angle. The basic symbol of this
	 * unit is sr and by definition this unit is a base unit.
	 */
	public static final Unit<SolidAngle> STERADIAN;

	/**
	 * SI derived unit for the quantity frequency. The basic symbol of this unit
	 * is Hz and by definition it is derived from s.
	 */
	public static final Unit<Frequency> HERTZ;

	/**
	 * SI derived unit for the quantity force. The basic symbol of this unit is
	 * N and by definition it is derived from kg, m and s.
	 */
	public static final Unit<Force> NEWTON;

	/**
	 * SI derived unit for the quantity pressure. The basic symbol of this unit
	 * is Pa and by definition it is derived from N and m.
	 */
	public static final Unit<Pressure> PASCAL;

	/**
	 * SI derived unit for the quantity energy. The basic symbol of this unit is
	 * J and by definition it is derived from N and m.
	 */
	public static final Unit<Energy> JOULE;

	/**
	 * SI derived unit for the quantity power. The basic symbol of this unit is
	 * W and by definition it is derived from J and s.
	 */
	public static final Unit<Power> WATT;

	/**
	 * SI derived unit for the quantity electric charge. The basic symbol of
	 * this unit is C and by definition it is derived from s and A.
	 */
	public static final Unit<ElectricCharge> COULOMB;

	/**
	 * SI derived unit for the quantity electric potential difference. The basic
	 * symbol of this unit is V and by definition it is derived from W and A.
	 */
	public static final Unit<ElectricPotentialDifference> VOLT;

	/**
	 * SI derived unit for the quantity capacitance. The basic symbol of this
	 * unit is F and by definition it is derived from C and V.
	 */
	public static final Unit<Capacitance> FARAD;

	/**
	 * SI derived unit for the quantity electric resistance. The basic symbol of
	 * this unit is {@code Ω} and by definition it is derived from V and A.
	 */
	public static final Unit<ElectricResistance> OHM;

	/**
	 * SI derived unit for the quantity electric conductance. The basic symbol
	 * of this unit is S and by definition it is derived from V and A.
	 */
	public static final Unit<ElectricConductance> SIEMENS;

	/**
	 * SI derived unit for the quantity magnetic flux. The basic symbol of this
	 * unit is Wb and by definition it is derived from J and A.
	 */
	public static final Unit<MagneticFlux> WEBER;

	/**
	 * SI derived unit for the quantity magnetic flux density. The basic symbol
	 * of this unit is T and by definition it is derived from Wb and m^2.
	 */
	public static final Unit<MagneticFluxDensity> TESLA;

	/**
	 * SI derived unit for the quantity inductance. The basic symbol of this
	 * unit is H and by definition it is derived from J and A.
	 */
	public static final Unit<Inductance> HENRY;

	/**
	 * SI derived unit for the quantity temperature. The basic symbol of this
	 * unit is {@code ℃} and by definition it is derived from K.
	 */
	public static final Unit<Temperature> DEGREE_CELSIUS;

	/**
	 * SI derived unit for the quantity luminous flux. The basic symbol of this
	 * unit is lm and by definition it is derived from rad^2 and cd.
	 */
	public static final Unit<LuminousFlux> LUMEN;

	/**
	 * SI derived unit for the quantity illuminance. The basic symbol of this
	 * unit is lx and by definition it is derived from lm and m^2.
	 */
	public static final Unit<Illuminance> LUX;

	/**
	 * SI derived unit for the quantity activity referred to a radionuclide. The
	 * basic symbol of this unit is Bq and by definition it is derived from s.
	 */
	public static final Unit<RadionuclideActivity> BECQUEREL;

	/**
	 * SI derived unit for the quantity absorbed dose. The basic symbol of this
	 * unit is Gy and by definition it is derived from J and kg.
	 */
	public static final Unit<AbsorbedDose> GRAY;

	/**
	 * SI derived unit for the quantity dose equivalent. The basic symbol of
	 * this unit is Sv and by definition it is derived from J and kg.
	 */
	public static final Unit<DoseEquivalent> SIEVERT;

	/**
	 * SI derived unit for the quantity catalytic activity. The basic symbol of
	 * this unit is kat and by definition it is derived from mol and s.
	 */
	public static final Unit<CatalyticActivity> KATAL;

	/**
	 * SI derived unit for the quantity dynamic viscosity. The basic symbol of
	 * this unit is Pa.s and by definition it is derived from Pa and s.
	 */
	public static final Unit<DynamicViscosity> PASCAL_SECOND;

	/**
	 * SI derived unit for the quantity force moment. The basic symbol of this
	 * unit is N.m and by definition it is derived from N and m.
	 */
	public static final Unit<ForceMoment> NEWTON_METRE;

	/**
	 * SI derived unit for the quantity surface tension. The basic symbol of
	 * this unit is N/m and by definition it is derived from N and m.
	 */
	public static final Unit<SurfaceTension> NEWTON_PER_METRE;

	/**
	 * SI derived unit for the quantity angular velocity. The basic symbol of
	 * this unit is rad/s and by definition it is derived from rad and s.
	 */
	public static final Unit<AngularVelocity> RADIAN_PER_SECOND;

	/**
	 * SI derived unit for the quantity angular acceleration. The basic symbol
	 * of this unit is rad/s^2 and by definition it is derived from rad and s.
	 */
	public static final Unit<AngularAcceleration> RADIAN_PER_SECOND_SQUARED;

	/**
	 * SI derived unit for the quantity heat flux density. The basic symbol of
	 * this unit is W/m^2 and by definition it is derived from W and m.
	 */
	public static final Unit<HeatFluxDensity> WATT_PER_SQUARE_METRE;

	/**
	 * SI derived unit for the quantity heat capacity. The basic symbol of this
	 * unit is J/K and by definition it is derived from J and K.
	 */
	public static final Unit<HeatCapacity> JOULE_PER_KELVIN;

	/**
	 * SI derived unit for the quantity specific heat capacity. The basic symbol
	 * of this unit is J/(kg.K) and by definition it is derived from J, kg and
	 * K.
	 */
	public static final Unit<SpecificHeatCapacity> JOULE_PER_KILOGRAM_KELVIN;

	/**
	 * SI derived unit for the quantity specific energy. The basic symbol of
	 * this unit is J/kg and by definition it is derived from J and kg.
	 */
	public static final Unit<SpecificEnergy> JOULE_PER_KILOGRAM;

	/**
	 * SI derived unit for the quantity thermal conductivity. The basic symbol
	 * of this unit is W/(m.K) and by definition it is derived from W, m and K.
	 */
	public static final Unit<ThermalConductivity> WATT_PER_METRE_KELVIN;

	/**
	 * SI derived unit for the quantity energy density. The basic symbol of this
	 * unit is J/m^3 and by definition it is derived from J and m.
	 */
	public static final Unit<EnergyDensity> JOULE_PER_CUBIC_METRE;

	/**
	 * SI derived unit for the quantity electric field strength. The basic
	 * symbol of this unit is V/m and by definition it is derived from V and m.
	 */
	public static final Unit<ElectricFieldStrength> VOLT_PER_METRE;

	/**
	 * SI derived unit for the quantity electric charge density. The basic
	 * symbol of this unit is C/m^3 and by definition it is derived from C and
	 * m.
	 */
	public static final Unit<ElectricChargeDensity> COULOMB_PER_CUBIC_METRE;

	/**
	 * SI derived unit for the quantity surface charge density. The basic symbol
	 * of this unit is C/m^2 and by definition it is derived from C and m.
	 */
	public static final Unit<SurfaceChargeDensity> COULOMB_PER_SQUARE_METRE;

	/**
	 * SI derived unit for the quantity permittivity. The basic symbol of this
	 * unit is F/m and by definition it is derived from F and m.
	 */
	public static final Unit<Permittivity> FARAD_PER_METRE;

	/**
	 * SI derived unit for the quantity permeability. The basic symbol of this
	 * unit is H/m and by definition it is derived from H and m.
	 */
	public static final Unit<Permeability> HENRY_PER_METRE;

	/**
	 * SI derived unit for the quantity molar energy. The basic symbol of this
	 * unit is J/mol and by definition it is derived from J and mol.
	 */
	public static final Unit<MolarEnergy> JOULE_PER_MOLE;

	/**
	 * SI derived unit for the quantity molar entropy. The basic symbol of this
	 * unit is J/(mol.K) and by definition it is derived from J, mol and K.
	 */
	public static final Unit<MolarEntropy> JOULE_PER_MOLE_KELVIN;

	/**
	 * SI derived unit for the quantity ionizing radiation exposure. The basic
	 * symbol of this unit is C/kg and by definition it is derived from C and
	 * kg.
	 */
	public static final Unit<IonizingRadiationExposure> COULOMB_PER_KILOGRAM;

	/**
	 * SI derived unit for the quantity absorbed dose rate. The basic symbol of
	 * this unit is Gy/s and by definition it is derived from Gy and s.
	 */
	public static final Unit<AbsorbedDoseRate> GRAY_PER_SECOND;

	/**
	 * SI derived unit for the quantity radiant intensity. The basic symbol of
	 * this unit is W/sr and by definition it is derived from W and sr.
	 */
	public static final Unit<RadiantIntensity> WATT_PER_STERADIAN;

	/**
	 * SI derived unit for the quantity radiance. The basic symbol of this unit
	 * is W/(m^2.sr) and by definition it is derived from W and m, sr.
	 */
	public static final Unit<Radiance> WATT_PER_SQUARE_METRE_STERADIAN;

	/**
	 * SI derived unit for the quantity concentrations of catalytically-active
	 * entities in a solution. The basic symbol of this unit is kat/m^3 and by
	 * definition it is derived from m and kat.
	 */
	public static final Unit<CatalyticActivityConcentration> KATAL_PER_CUBIC_METRE;

	/**
	 * Derived unit for the quantity time. The basic symbol of this unit is min
	 * and by definition it is derived from s.
	 */
	public static final Unit<Time> TIME_MINUTE;

	/**
	 * Derived unit for the quantity time. The basic symbol of this unit is h
	 * and by definition it is derived from min.
	 */
	public static final Unit<Time> TIME_HOUR;

	/**
	 * Derived unit for the quantity time. The basic symbol of this unit is d
	 * and by definition it is derived from h.
	 */
	public static final Unit<Time> TIME_DAY;

	/**
	 * Derived unit for the quantity plane angle. The basic symbol of this unit
	 * is {@code °} and by definition it is derived from rad.
	 */
	public static final Unit<PlaneAngle> ANGLE_DEGREE;

	/**
	 * Derived unit for the quantity plane angle. The basic symbol of this unit
	 * is {@code ′} and by definition it is derived from {@code °}.
	 */
	public static final Unit<PlaneAngle> ANGLE_MINUTE;

	/**
	 * Derived unit for the quantity plane angle. The basic symbol of this unit
	 * is {@code ″} and by definition it is derived from {@code ′}.
	 */
	public static final Unit<PlaneAngle> ANGLE_SECOND;

	/**
	 * Derived unit for the quantity area. The basic symbol of this unit is ha
	 * and by definition it is derived from m^2.
	 */
	public static final Unit<Area> HECTARE;

	/**
	 * Derived unit for the quantity volume. The basic symbol of this unit is l
	 * and by definition it is derived from m^3. Allowed symbols are: <ul> <li>
	 * "l"</li> <li>"L"</li> </ul>
	 */
	public static final Unit<Volume> LITRE;

	/**
	 * Derived unit for the quantity mass. The basic symbol of this unit is t
	 * and by definition it is derived from kg.
	 */
	public static final Unit<Mass> TONNE;

	/**
	 * Derived unit for the quantity mass. The basic symbol of this unit is g
	 * and by definition it is derived from kg.
	 */
	public static final Unit<Mass> GRAM;

	/**
	 * Derived unit for the quantity pressure. The basic symbol of this unit is
	 * bar and by definition it is derived from Pa.
	 */
	public static final Unit<Pressure> BAR;

	/**
	 * Derived unit for the quantity pressure. The basic symbol of this unit is
	 * mmHg and by definition it is derived from Pa.
	 */
	public static final Unit<Pressure> MILLIMETRE_OF_MERCURY;

	/**
	 * Derived unit for the quantity length. The basic symbol of this unit is
	 * {@code Å} and by definition it is derived from m.
	 */
	public static final Unit<Length> ANGSTROM;

	/**
	 * Derived unit for the quantity length. The basic symbol of this unit is M
	 * and by definition it is derived from m. Allowed symbols are: <ul> <li>
	 * "M"</li> <li>"Nm"</li> <li>"NM"</li> <li>"nmi"</li> </ul>
	 */
	public static final Unit<Length> NAUTICAL_MILE;

	/**
	 * Derived unit for the quantity area. The basic symbol of this unit is b
	 * and by definition it is derived from m^2.
	 */
	public static final Unit<Area> BARN;

	/**
	 * Derived unit for the quantity speed. The basic symbol of this unit is kn
	 * and by definition it is derived from NM and h.
	 */
	public static final Unit<Speed> KNOT;

	/**
	 * SI derived unit for the quantity dimensionless. The basic symbol of this
	 * unit is Np and by definition this unit is derived from 1.
	 */
	public static final Unit<Dimensionless> NEPER;

	/**
	 * SI derived unit for the quantity dimensionless. The basic symbol of this
	 * unit is B and by definition it is derived from Np, the factor is the
	 * neperbels per bel ln(10)/2.
	 */
	public static final Unit<Dimensionless> BEL;

	/**
	 * Derived unit for the quantity energy. The basic symbol of this unit
	 * is erg and by definition it is derived from J.
	 */
	public static final Unit<Energy> ERG;

	/**
	 * Derived unit for the quantity force. The basic symbol of this unit is dyn
	 * and by definition it is derived from N.
	 */
	public static final Unit<Force> DYNE;

	/**
	 * CGS derived unit for the quantity dynamic viscosity. The basic symbol of
	 * this unit is P and by definition it is derived from Pa.s.
	 */
	public static final Unit<DynamicViscosity> POISE;

	/**
	 * CGS derived unit for the quantity kinematic viscosity. The basic symbol
	 * of this unit is St and by definition it is derived from m^2/s.
	 */
	public static final Unit<KinematicViscosity> STOKES;

	/**
	 * CGS derived unit for the quantity luminance. The basic symbol of this
	 * unit is sb and by definition it is derived from cd/m^2.
	 */
	public static final Unit<Luminance> STILB;

	/**
	 * Derived unit for the quantity illuminance. The basic symbol of this unit
	 * is ph and by definition it is derived from lx.
	 */
	public static final Unit<Illuminance> PHOT;

	/**
	 * Derived unit for the quantity acceleration. The basic symbol of this unit
	 * is Gal and by definition it is derived from m/s^2.
	 */
	public static final Unit<Acceleration> GAL;

	/**
	 * CGS-EMU derived unit for the quantity magnetic flux. The basic symbol of
	 * this unit is Mx and by definition it is derived from Wb.
	 */
	public static final Unit<MagneticFlux> MAXWELL;

	/**
	 * CGS-EMU derived unit for the quantity magnetic flux density. The basic
	 * symbol of this unit is G and by definition it is derived from T.
	 */
	public static final Unit<MagneticFluxDensity> GAUSS;

	/**
	 * Derived unit for the quantity magnetic field strength. The basic symbol
	 * of this unit is Oe and by definition it is derived from A/m with the
	 * factor 250/pi.
	 */
	public static final Unit<MagneticFieldStrength> OERSTED;

	/**
	 * Unit for the quantity mass fraction. The basic symbol of this unit is %.
	 * The other fraction units of this system are connected to it with
	 * multiplicative conversions.
	 */
	public static final Unit<Dimensionless> PERCENT;

	/**
	 * Transform unit for the quantity mass fraction. The basic symbol of this
	 * unit is ‰ and by definition it is derived from %.
	 */
	public static final Unit<Dimensionless> PER_MILLE;

	/**
	 * Transform unit for the quantity mass fraction. The basic symbol of this
	 * unit is ‱ and by definition it is derived from ‰. Note: This unit is also
	 * known as permyriad.
	 */
	public static final Unit<Dimensionless> PARTS_PER_TEN_THOUSAND;

	/**
	 * Transform unit for the quantity mass fraction. The basic symbol of this
	 * unit is ppm and by definition it is derived from ‱.
	 */
	public static final Unit<Dimensionless> PARTS_PER_MILLION;

	/**
	 * Transform unit for the quantity mass fraction. The basic symbol of this
	 * unit is ppb and by definition it is derived from ppm.
	 */
	public static final Unit<Dimensionless> PARTS_PER_BILLION;

	/**
	 * Transform unit for the quantity mass fraction. The basic symbol of this
	 * unit is ppt and by definition it is derived from ppb.
	 */
	public static final Unit<Dimensionless> PARTS_PER_TRILLION;

	/**
	 * Transform unit for the quantity mass fraction. The basic symbol of this
	 * unit is ppq and by definition it is derived from ppt.
	 */
	public static final Unit<Dimensionless> PARTS_PER_QUADRILLION;

	/**
	 * Transform unit for the quantity energy. The basic symbol of this unit is
	 * Wh and by definition it is derived from J and s.
	 */
	public static final Unit<Energy> WATT_HOUR;

	/**
	 * Transform unit for the quantity angular velocity. The basic symbol of
	 * this unit is rpm and by definition it is derived from rad/s. This unit
	 * "revolutions per minute" is a non-SI unit used to express rotational
	 * speed.
	 */
	public static final Unit<AngularVelocity> REVOLUTIONS_PER_MINUTE;

	/**
	 * Derived unit for the quantity frequency. The basic symbol of this unit is
	 * "BPM" and by definition it is derived from Hz. Allowed symbols are: <ul>
	 * <li>"BPM"</li> <li>"bpm"</li> </ul>
	 */
	public static final Unit<Frequency> BEATS_PER_MINUTE;

	/**
	 * Derived unit for the quantity electric charge. The basic symbol of this
	 * unit is Ah and by definition it is derived from C.
	 */
	public static final Unit<ElectricCharge> AMPERE_HOUR;

	/**
	 * Derived unit for the quantity power. The basic symbol of this unit is var
	 * and by definition it is derived from W and <sin of 2 Pi*phi>, where phi
	 * is the phase angle between the voltage and the current.
	 */
	public static final Unit<ReactivePower> VOLT_AMPERE_REACTIVE;

	/**
	 * Derived unit for the quantity power. The basic symbol of this unit
	 * is VA and by definition it is derived from W and <cos of 2 Pi*phi>, where
	 * phi is the phase angle between the voltage and the current.
	 */
	public static final Unit<ApparentPower> VOLT_AMPERE;

	/**
	 * Derived unit for the quantity energy. The basic symbol of this unit is
	 * varh and by definition it is derived from var and h.
	 */
	public static final Unit<ReactiveEnergy> VOLT_AMPERE_REACTIVE_HOUR;

	/**
	 * Derived unit for the quantity energy. The basic symbol of this unit is
	 * VAh and by definition it is derived from VA and h.
	 */
	public static final Unit<ApparentEnergy> VOLT_AMPERE_HOUR;

	/**
	 * Derived unit for the quantity electric resistivity. The basic symbol of
	 * this unit is {@code Ωm} and by definition it is derived from {@code Ω}
	 * and m.
	 */
	public static final Unit<SpecificElectricResistance> OHM_METRE;

	/**
	 * Derived unit for the quantity electric conductance. The basic symbol of
	 * this unit is S/m and by definition it is derived from S and m.
	 */
	public static final Unit<SpecificElectricConductance> SIEMENS_PER_METRE;

	/**
	 * Derived unit for the quantity volumetric flow rate. The basic symbol of
	 * this unit is m^3/h and by definition it is derived from m^3 and h.
	 */
	public static final Unit<VolumetricFlowRate> CUBIC_METRE_PER_HOUR;

	/**
	 * Derived unit for the quantity absolute humidity. The basic symbol of this
	 * unit is g/m^3 and by definition it is derived from g and m^3.
	 */
	public static final Unit<AbsoluteHumidity> GRAM_PER_CUBIC_METRE;

	/**
	 * Derived unit for the quantity precipitation. The basic symbol of this
	 * unit is mm/h and by definition it is derived from m and h.
	 */
	public static final Unit<Precipitation> MILLIMETRE_PER_HOUR;

	/**
	 * Non-quantity derived unit for the quantity dimensionless. The basic
	 * symbol of this unit is pH and it is defined as <code>pH =
	 * -log(H)</code>, where <code>H</code> is the activity
	 *  of dissolved H+ ions expressed in mol/dm^3.
	 */
	public static final Unit<Dimensionless> PH;

	/**
	 * Non-quantity derived unit for the quantity power. The basic symbol of
	 * this unit is dBm and it is defined as <code>dBm = 10*log(P/Pm)</code>,
	 * where P - power in watt and Pm - reference power, 1 milliwatt. 0 dBm is
	 * equal to 1 mW, and 30 dBm is equal to 1 W.
	 */
	public static final Unit<Power> DECIBEL_MILLIWATT;

	/**
	 * Non-quantity derived unit for the quantity dimensionless. The basic
	 * symbol of this unit is dBA. This unit is used to weight frequencies in
	 * the audio spectrum depending on the relative annoyance of sound at those
	 * frequencies relative to 1 kHz sound. Also known as weighted decibels,
	 * dBA, to distinguish them from unweighted decibels, dB.
	 */
	public static final Unit<Dimensionless> A_WEIGHTED_DECIBEL;

	/**
	 * SI derived unit for the quantity activity referred to a radionuclide. The
	 * basic symbol of this unit is Ci and by definition it is derived from Bq.
	 */
	public static final Unit<RadionuclideActivity> CURIE;

	/**
	 * SI derived unit for the quantity radon concentration. The basic symbol of
	 * this unit is Bq/m^3 and by definition it is derived from Bq and m^3.
	 */
	public static final Unit<RadonConcentration> BECQUEREL_PER_CUBIC_METRE;

	/**
	 * SI derived unit for the quantity radon concentration. The basic symbol of
	 * this unit is pCi/l and it is derived from pCi and l. Allowed symbols are:
	 * <ul> <li>"pCi/l"</li> <li>"pCi/L"</li> </ul>
	 */
	public static final Unit<RadonConcentration> PICOCURIE_PER_LITRE;

	/**
	 * Transform unit for the quantity volumetric flow rate. The basic symbol of
	 * this unit is l/h and by definition it is derived from m^3/h. Allowed
	 * symbols are: <ul> <li>"l/h"</li> <li>"L/h"</li> </ul>
	 */
	public static final Unit<VolumetricFlowRate> LITRE_PER_HOUR;

	/**
	 * Transform unit for the quantity acceleration. The basic symbol of this
	 * unit is g and by definition it is derived from m/s^2.
	 */
	public static final Unit<Acceleration> G_FORCE;

	/**
	 * Transform unit for the quantity angular velocity. The basic symbol of
	 * this unit is °/s and by definition it is derived from rad/s.
	 */
	public static final Unit<AngularVelocity> DEGREE_PER_SECOND;

	static {
		// Each operation maps a value in the new unit onto its base unit. For example, with
		// multiplyBySixty, 2 min becomes 120 s. These four are built once and shared by several
		// units below.
		Operation multiplyBySixty = new MultiplyOperation(
				UnitNumbers.INTEGER_60);
		Operation multiplyBy3600 = new MultiplyOperation(
				UnitNumbers.INTEGER_3600);
		Operation multiplyByTenThousand = new MultiplyOperation(
				UnitNumbers.INTEGER_1E4);
		// 1852 is the number of metres in one nautical mile. Both NAUTICAL_MILE and KNOT use this
		// operation.
		Operation multiplyByNauticalMileMetres = new MultiplyOperation(
				UnitNumbers.INTEGER_1852);

		// These inverses serve units smaller than their base. ANGLE_MINUTE is one sixtieth of a
		// degree, and BEATS_PER_MINUTE is one sixtieth of a hertz.
		Operation divideBySixty = multiplyBySixty.inverse();
		Operation divideBy3600 = multiplyBy3600.inverse();
		Operation divideByTenThousand = multiplyByTenThousand.inverse();

		// One factory makes every unit of this class under this system's name. Each constant is
		// assigned exactly once in this block. A unit must be assigned before a later line reads
		// its symbol or passes it as a base, and the compiler rejects reading a blank final by
		// simple name before that. Statements here therefore cannot be reordered freely.
		UnitFactory factory = new UnitFactory(NAME);

		METRE = factory.create("m", Length.class);
		KILOGRAM = factory.create("kg", Mass.class);
		SECOND = factory.create("s", Time.class);
		AMPERE = factory.create("A", ElectricCurrent.class);
		// The main symbol is the Unicode Kelvin sign, and plain "K" is added as an alternative
		// symbol. The per-kelvin units below build their aliases from KELVIN, so both spellings
		// carry through.
		KELVIN = factory.create("\u212A", new String[] { "K" },
				Temperature.class);
		MOLE = factory.create("mol", AmountOfSubstance.class);
		CANDELA = factory.create("cd", LuminousIntensity.class);
		// Exponents are written with Unicode superscript digits, giving "m²". The derived symbols
		// below reuse METRE's symbol rather than repeating the letter.
		SQUARE_METRE = factory.create(METRE.getSymbol() + '\u00B2', Area.class);
		CUBIC_METRE = factory
				.create(METRE.getSymbol() + '\u00B3', Volume.class);
		METRE_PER_SECOND = factory.create(METRE.getSymbol() + '/'
				+ SECOND.getSymbol(), Speed.class);
		METRE_PER_SECOND_SQUARED = factory.create(METRE.getSymbol() + '/'
				+ SECOND.getSymbol() + '\u00B2', Acceleration.class);
		// A superscript minus followed by a superscript one gives "m⁻¹".
		RECIPROCAL_METRE = factory.create(METRE.getSymbol() + '\u207B'
				+ '\u00B9', Wavenumber.class);
		KILOGRAM_PER_CUBIC_METRE = factory.create(KILOGRAM.getSymbol() + '/'
				+ METRE.getSymbol() + '\u00B3', Density.class);
		KILOGRAM_PER_SQUARE_METRE = factory.create(KILOGRAM.getSymbol() + '/'
				+ METRE.getSymbol() + '\u00B2', SurfaceDensity.class);
		CUBIC_METRE_PER_KILOGRAM = factory.create(METRE.getSymbol() + '\u00B3'
				+ '/' + KILOGRAM.getSymbol(), SpecificVolume.class);
		AMPERE_PER_SQUARE_METRE = factory.create(AMPERE.getSymbol() + '/'
				+ METRE.getSymbol() + '\u00B2', CurrentDensity.class);
		AMPERE_PER_METRE = factory.create(AMPERE.getSymbol() + '/'
				+ METRE.getSymbol(), MagneticFieldStrength.class);
		MOLE_PER_CUBIC_METRE = factory.create(MOLE.getSymbol() + '/'
				+ METRE.getSymbol() + '\u00B3', AmountConcentration.class);
		CANDELA_PER_SQUARE_METRE = factory.create(CANDELA.getSymbol() + '/'
				+ METRE.getSymbol() + '\u00B2', Luminance.class);
		ONE = factory.create("1", Dimensionless.class);
		SQUARE_METRE_PER_SECOND = factory.create(METRE.getSymbol() + '\u00B2'
				+ '/' + SECOND.getSymbol(), KinematicViscosity.class);
		RADIAN = factory.create("rad", PlaneAngle.class);
		STERADIAN = factory.create("sr", SolidAngle.class);
		HERTZ = factory.create("Hz", Frequency.class);
		NEWTON = factory.create("N", Force.class);
		PASCAL = factory.create("Pa", Pressure.class);
		JOULE = factory.create("J", Energy.class);
		WATT = factory.create("W", Power.class);
		COULOMB = factory.create("C", ElectricCharge.class);
		VOLT = factory.create("V", ElectricPotentialDifference.class);
		FARAD = factory.create("F", Capacitance.class);
		// The main symbol is the Unicode ohm sign, with no alternative given. OHM_METRE appends
		// "m" to it without a separator.
		OHM = factory.create("\u2126", ElectricResistance.class);
		SIEMENS = factory.create("S", ElectricConductance.class);
		WEBER = factory.create("Wb", MagneticFlux.class);
		TESLA = factory.create("T", MagneticFluxDensity.class);
		HENRY = factory.create("H", Inductance.class);
		// Celsius is KELVIN shifted by 273.15, so 0 ℃ is 273.15 K and 25 ℃ is 298.15 K. The String
		// constructor keeps 273.15 as an exact decimal, whereas a double literal would bring
		// binary rounding in.
		DEGREE_CELSIUS = factory.transform(KELVIN, "\u2103",
				new ShiftOperation(new BigDecimal("273.15")));
		LUMEN = factory.create("lm", LuminousFlux.class);
		LUX = factory.create("lx", Illuminance.class);
		BECQUEREL = factory.create("Bq", RadionuclideActivity.class);
		GRAY = factory.create("Gy", AbsorbedDose.class);
		SIEVERT = factory.create("Sv", DoseEquivalent.class);
		KATAL = factory.create("kat", CatalyticActivity.class);
		// Products join their symbols with a space, giving "Pa s" and "N m". This keeps
		// NEWTON_METRE apart from the "Nm" alias of NAUTICAL_MILE.
		PASCAL_SECOND = factory.create(PASCAL.getSymbol() + ' '
				+ SECOND.getSymbol(), DynamicViscosity.class);
		NEWTON_METRE = factory.create(NEWTON.getSymbol() + ' '
				+ METRE.getSymbol(), ForceMoment.class);
		NEWTON_PER_METRE = factory.create(NEWTON.getSymbol() + '/'
				+ METRE.getSymbol(), SurfaceTension.class);
		RADIAN_PER_SECOND = factory.create(RADIAN.getSymbol() + '/'
				+ SECOND.getSymbol(), AngularVelocity.class);
		RADIAN_PER_SECOND_SQUARED = factory.create(RADIAN.getSymbol() + '/'
				+ SECOND.getSymbol() + '\u00B2', AngularAcceleration.class);
		String wattPer = WATT.getSymbol() + '/';
		WATT_PER_SQUARE_METRE = factory.create(wattPer + METRE.getSymbol()
				+ '\u00B2', HeatFluxDensity.class);
		String joulePer = JOULE.getSymbol() + '/';
		// The aliases are built from KELVIN with the same text in front as the main symbol, so
		// they follow KELVIN's alternative "K" spelling.
		JOULE_PER_KELVIN = factory.create(joulePer + KELVIN.getSymbol(),
				Util.buildAliases(KELVIN, joulePer, null), HeatCapacity.class);
		// The open bracket here is closed by the ")" passed both to the main symbol and as the
		// alias suffix, giving "J/(kg K)". The prefix string is shared, so the main symbol and its
		// aliases cannot drift apart.
		String prefixJoulePerKilogram = joulePer + '(' + KILOGRAM.getSymbol()
				+ ' ';
		JOULE_PER_KILOGRAM_KELVIN = factory
				.create(prefixJoulePerKilogram + KELVIN.getSymbol() + ')', Util
						.buildAliases(KELVIN, prefixJoulePerKilogram, ")"),
						SpecificHeatCapacity.class);
		JOULE_PER_KILOGRAM = factory.create(joulePer + KILOGRAM.getSymbol(),
				SpecificEnergy.class);
		String prefixWattPerMetre = wattPer + '(' + METRE.getSymbol() + ' ';
		WATT_PER_METRE_KELVIN = factory
				.create(prefixWattPerMetre + KELVIN.getSymbol() + ')',
						Util.buildAliases(KELVIN, prefixWattPerMetre, ")"),
						ThermalConductivity.class);
		JOULE_PER_CUBIC_METRE = factory.create(joulePer + METRE.getSymbol()
				+ '\u00B3', EnergyDensity.class);
		VOLT_PER_METRE = factory.create(VOLT.getSymbol() + '/'
				+ METRE.getSymbol(), ElectricFieldStrength.class);
		COULOMB_PER_CUBIC_METRE = factory.create(COULOMB.getSymbol() + '/'
				+ METRE.getSymbol() + '\u00B3', ElectricChargeDensity.class);
		COULOMB_PER_SQUARE_METRE = factory.create(COULOMB.getSymbol() + '/'
				+ METRE.getSymbol() + '\u00B2', SurfaceChargeDensity.class);
		FARAD_PER_METRE = factory.create(FARAD.getSymbol() + '/'
				+ METRE.getSymbol(), Permittivity.class);
		HENRY_PER_METRE = factory.create(HENRY.getSymbol() + '/'
				+ METRE.getSymbol(), Permeability.class);
		JOULE_PER_MOLE = factory
				.create(joulePer + MOLE.getSymbol(), MolarEnergy.class);
		String prefixJoulePerMole = joulePer + '(' + MOLE.getSymbol() + ' ';
		JOULE_PER_MOLE_KELVIN = factory.create(prefixJoulePerMole
				+ KELVIN.getSymbol() + ')', Util.buildAliases(KELVIN,
						prefixJoulePerMole, ")"), MolarEntropy.class);
		COULOMB_PER_KILOGRAM = factory.create(COULOMB.getSymbol() + '/'
				+ KILOGRAM.getSymbol(), IonizingRadiationExposure.class);
		GRAY_PER_SECOND = factory.create(
				GRAY.getSymbol() + '/' + SECOND.getSymbol(), AbsorbedDoseRate.class);
		WATT_PER_STERADIAN = factory.create(wattPer + STERADIAN.getSymbol(),
				RadiantIntensity.class);
		// The bracketed denominator gives "W/(m² sr)". No aliases are built because neither part
		// has an alternative symbol.
		WATT_PER_SQUARE_METRE_STERADIAN = factory.create(wattPer + '('
				+ METRE.getSymbol() + '\u00B2' + ' ' + STERADIAN.getSymbol()
				+ ')', Radiance.class);
		KATAL_PER_CUBIC_METRE = factory.create(KATAL.getSymbol() + '/'
				+ METRE.getSymbol() + '\u00B3',
				CatalyticActivityConcentration.class);
		// The time units form a chain: 1 h = 60 min = 3600 s, and 1 d = 24 h = 86 400 s.
		TIME_MINUTE = factory.transform(SECOND, "min", multiplyBySixty);
		TIME_HOUR = factory.transform(TIME_MINUTE, "h", multiplyBySixty);
		TIME_DAY = factory.transform(TIME_HOUR, "d", new MultiplyOperation(
				UnitNumbers.INTEGER_24));
		// The two operations together give 1° = π/180 rad ≈ 0.0174533 rad, so 180° maps to π rad.
		ANGLE_DEGREE = factory.transform(RADIAN,
				String.valueOf('\u00B0'), new MultiplyOperation(
						UnitNumbers.DECIMAL_PI), new DivideOperation(
								UnitNumbers.INTEGER_180));
		// 1′ = 1/60°, and building on that, 1″ = 1/60′ = 1/3600°.
		ANGLE_MINUTE = factory.transform(ANGLE_DEGREE, "\u2032",
				divideBySixty);
		ANGLE_SECOND = factory.transform(ANGLE_MINUTE, "\u2033",
				divideBySixty);
		// 1 ha = 10 000 m².
		HECTARE = factory.transform(SQUARE_METRE, "ha", multiplyByTenThousand);
		// 1 l = 0.001 m³, and "L" is accepted as well. The litre-based symbols below take their
		// aliases from these two spellings.
		LITRE = factory.transform(CUBIC_METRE, "l", new String[] { "L" },
				SIPrefix.OPER_MILLI);
		// Both TONNE and GRAM are based on the kilogram, the base unit for mass here: 1 t = 1000
		// kg and 1 g = 0.001 kg.
		TONNE = factory.transform(KILOGRAM, "t", SIPrefix.OPER_KILO);
		GRAM = factory.transform(KILOGRAM, "g", SIPrefix.OPER_MILLI);
		// 1 bar = 100 000 Pa.
		BAR = factory.transform(PASCAL, "bar", new MultiplyOperation(
				UnitNumbers.INTEGER_1E5));
		// 1 mmHg = 133.322 Pa. As with the Celsius shift, the String form keeps the decimal exact.
		MILLIMETRE_OF_MERCURY = factory.transform(PASCAL, "mmHg",
				new MultiplyOperation(new BigDecimal("133.322")));
		// 1 Å = 10⁻¹⁰ m. The main symbol is the Unicode angstrom sign, not a letter A with a ring
		// above.
		ANGSTROM = factory.transform(METRE, "\u212B",
				new DivideOperation(UnitNumbers.INTEGER_1E10));
		// The main symbol is "M", with "NM", "Nm" and "nmi" as alternatives; 1 M = 1852 m.
		NAUTICAL_MILE = factory.transform(METRE, "M", new String[] { "NM",
				"Nm", "nmi" }, multiplyByNauticalMileMetres);
		// 1 b = 10⁻²⁸ m².
		BARN = factory.transform(SQUARE_METRE, "b", new DivideOperation(
				UnitNumbers.INTEGER_1E28));
		// 1 kn = 1852 m per 3600 s ≈ 0.5144 m/s. The shared nautical-mile operation is reused here
		// instead of NAUTICAL_MILE itself.
		KNOT = factory.transform(METRE_PER_SECOND, "kn",
				multiplyByNauticalMileMetres, divideBy3600);
		// NEPER is created as a unit of its own, and BEL is the only unit in this class tied to
		// it.
		NEPER = factory.create("Np", Dimensionless.class);
		// 1 B = ln(10)/2 Np ≈ 1.1513 Np. The factor is given to 32 significant digits as a String,
		// so no double rounding enters it.
		BEL = factory.transform(NEPER, "B", new MultiplyOperation(
				new BigDecimal("1.1512925464970228420089957273422")));
		// 1 erg = 10⁻⁷ J, and likewise 1 dyn = 10⁻⁵ N.
		ERG = factory.transform(JOULE, "erg", new DivideOperation(
				UnitNumbers.INTEGER_1E7));
		DYNE = factory.transform(NEWTON, "dyn", new DivideOperation(
				UnitNumbers.INTEGER_1E5));
		// 1 P = 0.1 Pa s, and 1 St = 10⁻⁴ m²/s.
		POISE = factory.transform(PASCAL_SECOND, "P", SIPrefix.OPER_DECI);
		STOKES = factory.transform(SQUARE_METRE_PER_SECOND, "St",
				divideByTenThousand);
		// 1 sb = 10⁴ cd/m², and 1 ph = 10⁴ lx.
		STILB = factory.transform(CANDELA_PER_SQUARE_METRE, "sb",
				multiplyByTenThousand);
		PHOT = factory.transform(LUX, "ph", multiplyByTenThousand);
		// 1 Gal = 0.01 m/s².
		GAL = factory.transform(METRE_PER_SECOND_SQUARED, "Gal",
				SIPrefix.OPER_CENTI);
		// 1 Mx = 10⁻⁸ Wb, and 1 G = 10⁻⁴ T.
		MAXWELL = factory.transform(WEBER, "Mx", new DivideOperation(
				UnitNumbers.INTEGER_1E8));
		GAUSS = factory.transform(TESLA, "G", divideByTenThousand);
		// 1 Oe = 250/π A/m ≈ 79.577 A/m.
		OERSTED = factory.transform(AMPERE_PER_METRE, "Oe",
				new MultiplyOperation(UnitNumbers.INTEGER_250),
				new DivideOperation(UnitNumbers.DECIMAL_PI));
		PERCENT = factory.create("%", Dimensionless.class);
		PER_MILLE = factory.transform(PERCENT, "\u2030", SIPrefix.OPER_DECI);
		PARTS_PER_TEN_THOUSAND = factory.transform(PER_MILLE, "\u2031",
				SIPrefix.OPER_DECI);
		PARTS_PER_MILLION = factory.transform(PARTS_PER_TEN_THOUSAND, "ppm",
				SIPrefix.OPER_CENTI);
		PARTS_PER_BILLION = factory.transform(PARTS_PER_MILLION, "ppb",
				SIPrefix.OPER_MILLI);
		PARTS_PER_TRILLION = factory.transform(PARTS_PER_BILLION, "ppt",
				SIPrefix.OPER_MILLI);
		PARTS_PER_QUADRILLION = factory.transform(PARTS_PER_TRILLION, "ppq",
				SIPrefix.OPER_MILLI);
		// The symbol joins W and h with no separator, giving "Wh"; 1 Wh = 3600 J.
		WATT_HOUR = factory.transform(JOULE,
				WATT.getSymbol().concat(TIME_HOUR.getSymbol()), multiplyBy3600);
		// 1 rpm = 2π rad per 60 s = π/30 rad/s ≈ 0.10472 rad/s.
		REVOLUTIONS_PER_MINUTE = factory.transform(
				RADIAN_PER_SECOND,
				"rpm",
				new MultiplyOperation(UnitNumbers.DECIMAL_PI),
				new DivideOperation(UnitNumbers.INTEGER_30));
		// 1 BPM = 1/60 Hz, so 72 BPM is 1.2 Hz. "bpm" is accepted as well.
		BEATS_PER_MINUTE = factory.transform(HERTZ, "BPM", new String[] { "bpm" }, divideBySixty);
		// 1 Ah = 3600 C, and the symbol is "Ah" with no separator.
		AMPERE_HOUR = factory.transform(COULOMB, AMPERE.getSymbol()
				+ TIME_HOUR.getSymbol(), multiplyBy3600);
		// These four units are created with no operation tying them to WATT or JOULE. Nothing in
		// this class converts between them and real power or energy.
		VOLT_AMPERE_REACTIVE = factory.create("var", ReactivePower.class);
		VOLT_AMPERE = factory.create("VA", ApparentPower.class);
		VOLT_AMPERE_REACTIVE_HOUR = factory.create("varh", ReactiveEnergy.class);
		VOLT_AMPERE_HOUR = factory.create("VAh", ApparentEnergy.class);
		// The symbols are joined with no separator, giving "Ωm", unlike the space used in "N m".
		OHM_METRE = factory.create(OHM.getSymbol() + METRE.getSymbol(),
				SpecificElectricResistance.class);
		SIEMENS_PER_METRE = factory.create(SIEMENS.getSymbol() + '/'
				+ METRE.getSymbol(), SpecificElectricConductance.class);
		// This unit is created, not transformed, so no factor to CUBIC_METRE per SECOND is set
		// here. LITRE_PER_HOUR uses it as its base.
		CUBIC_METRE_PER_HOUR = factory.create(CUBIC_METRE.getSymbol() + '/'
				+ TIME_HOUR.getSymbol(), VolumetricFlowRate.class);
		GRAM_PER_CUBIC_METRE = factory.create(GRAM.getSymbol() + '/'
				+ CUBIC_METRE.getSymbol(), AbsoluteHumidity.class);
		// The leading "m" is written out rather than taken from MILLI, giving "mm/h". The unit is
		// created on its own, so no factor links it to METRE or TIME_HOUR.
		MILLIMETRE_PER_HOUR = factory.create("m" + METRE.getSymbol()
				+ '/' + TIME_HOUR.getSymbol(), Precipitation.class);
		// pH is created as a dimensionless unit of its own, with no operation linking it to ONE.
		// The logarithm in its definition is not applied anywhere here.
		PH = factory.create("pH", Dimensionless.class);
		// The three operations turn a dBm value into watts, and they give the documented values
		// only in this order: shift by −30, scale by 0.1, then raise 10 to the result. For 30 dBm,
		// 30 − 30 = 0, 0 × 0.1 = 0 and 10⁰ = 1 W. For 0 dBm, −30 × 0.1 = −3 and 10⁻³ W = 1 mW.
		// Scaling before shifting would give 10^(0.1x − 30) instead.
		DECIBEL_MILLIWATT = factory.transform(WATT, "dBm",
				new ShiftOperation(UnitNumbers.INTEGER_MINUS_30),
				SIPrefix.OPER_DECI, new ExponentiationOperation(
						UnitNumbers.INTEGER_10));
		// Like PH, this unit is created with no operation to ONE, so no value is converted to or
		// from it here.
		A_WEIGHTED_DECIBEL = factory.create("dBA", Dimensionless.class);
		// 1 Ci = 3.7 × 10¹⁰ Bq.
		CURIE = factory.transform(BECQUEREL, "Ci", new MultiplyOperation(
				UnitNumbers.INTEGER_37E9));
		BECQUEREL_PER_CUBIC_METRE = factory.create(BECQUEREL.getSymbol()
				+ '/' + CUBIC_METRE.getSymbol(), RadonConcentration.class);
		// The "p" is written out here, not applied through PICO, and the factor is worked out by
		// hand. 1 pCi/l = 10⁻¹² × 3.7×10¹⁰ Bq per 10⁻³ m³ = 37 Bq/m³.
		String picocuriePerLitrePrefix = "p" + CURIE.getSymbol() + '/';
		// This suffix is shared with the aliases, so "L/h" carries the same "/h" as the main
		// symbol "l/h".
		String litrePerHourSuffix = '/' + TIME_HOUR.getSymbol();
		PICOCURIE_PER_LITRE = factory.transform(BECQUEREL_PER_CUBIC_METRE,
				picocuriePerLitrePrefix + LITRE.getSymbol(), Util
						.buildAliases(LITRE, picocuriePerLitrePrefix, null),
						new MultiplyOperation(UnitNumbers.INTEGER_37));
		// 1 l/h = 0.001 m³/h. The aliases wrap LITRE's "L" in the same suffix; the prefix argument
		// is null because nothing comes before the litre part.
		LITRE_PER_HOUR = factory.transform(CUBIC_METRE_PER_HOUR,
				LITRE.getSymbol() + litrePerHourSuffix, Util.buildAliases(LITRE, null, litrePerHourSuffix), SIPrefix.OPER_MILLI);
		// This symbol is a surrogate pair: one code point outside the Basic Multilingual Plane,
		// the mathematical italic small g. Its String.length() is therefore 2. GRAM already holds
		// the plain "g", so the two symbols stay distinct. 1 of this unit equals DECIMAL_GRAVITY
		// m/s².
		G_FORCE = factory.transform(METRE_PER_SECOND_SQUARED, "\uD835\uDC54",
				new MultiplyOperation(UnitNumbers.DECIMAL_GRAVITY));
		// This unit is built on RADIAN_PER_SECOND with the same π/180 factor as ANGLE_DEGREE, so 1
		// °/s ≈ 0.0174533 rad/s and 90 °/s ≈ 1.5708 rad/s. The symbol reuses ANGLE_DEGREE's "°".
		DEGREE_PER_SECOND = factory.transform(
				RADIAN_PER_SECOND,
				ANGLE_DEGREE.getSymbol() + '/' + SECOND.getSymbol(),
				new MultiplyOperation(UnitNumbers.DECIMAL_PI),
				new DivideOperation(UnitNumbers.INTEGER_180));
	}

	/**
	 * Each prefix method returns a unit derived from baseUnit, scaled by the matching SI prefix
	 * operation and marked with the given prefix symbol. The result keeps the quantity type Q, so
	 * KILO(METRE) is still a Unit<Length>. DECA's prefix is the two letters "da".
	 */
	public static <Q extends Quantity<Q>> Unit<Q> DECA(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_DECA, "da");
	}

	public static <Q extends Quantity<Q>> Unit<Q> HECTO(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_HECTO, "h");
	}

	public static <Q extends Quantity<Q>> Unit<Q> KILO(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_KILO, "k");
	}

	public static <Q extends Quantity<Q>> Unit<Q> MEGA(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_MEGA, "M");
	}

	public static <Q extends Quantity<Q>> Unit<Q> GIGA(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_GIGA, "G");
	}

	public static <Q extends Quantity<Q>> Unit<Q> TERA(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_TERA, "T");
	}

	public static <Q extends Quantity<Q>> Unit<Q> PETA(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_PETA, "P");
	}

	public static <Q extends Quantity<Q>> Unit<Q> EXA(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_EXA, "E");
	}

	public static <Q extends Quantity<Q>> Unit<Q> ZETTA(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_ZETTA, "Z");
	}

	public static <Q extends Quantity<Q>> Unit<Q> YOTTA(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_YOTTA, "Y");
	}

	public static <Q extends Quantity<Q>> Unit<Q> DECI(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_DECI, "d");
	}

	public static <Q extends Quantity<Q>> Unit<Q> CENTI(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_CENTI, "c");
	}

	public static <Q extends Quantity<Q>> Unit<Q> MILLI(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_MILLI, "m");
	}

	public static <Q extends Quantity<Q>> Unit<Q> MICRO(Unit<Q> baseUnit) {
		// The prefix is the micro sign U+00B5, not the Greek small letter mu.
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_MICRO, "\u00B5");
	}

	public static <Q extends Quantity<Q>> Unit<Q> NANO(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_NANO, "n");
	}

	public static <Q extends Quantity<Q>> Unit<Q> PICO(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_PICO, "p");
	}

	public static <Q extends Quantity<Q>> Unit<Q> FEMTO(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_FEMTO, "f");
	}

	public static <Q extends Quantity<Q>> Unit<Q> ATTO(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_ATTO, "a");
	}

	public static <Q extends Quantity<Q>> Unit<Q> ZEPTO(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_ZEPTO, "z");
	}

	public static <Q extends Quantity<Q>> Unit<Q> YOCTO(Unit<Q> baseUnit) {
		return UnitPrefix.transform(baseUnit, SIPrefix.OPER_YOCTO, "y");
	}

	/**
	 * Prevents this utility class from being instantiated.
	 */
	private SI() {
	}
}
