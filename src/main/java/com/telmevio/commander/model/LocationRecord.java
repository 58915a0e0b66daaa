package com.telmevio.commander.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One location fix as it is sent to Commander. toString gives the JSON text the console reads:
 * time, provider, lat, lng, accuracy, altitude, bearing, speed and the measure unit.
 */
public class LocationRecord
{
	protected long time;
	protected String provider;
	protected double latitude;
	protected double longitude;
	protected int accuracy;
	protected long altitude;
	protected int bearing;
	protected int speed;
	protected String measureUnit;

	public void setTime(long time)
	{
		this.time = time;
	}

	public void setProvider(String provider)
	{
		this.provider = provider;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public void setAccuracy(int accuracy)
	{
		this.accuracy = accuracy;
	}

	public void setAltitude(long altitude)
	{
		this.altitude = altitude;
	}

	public void setBearing(int bearing)
	{
		this.bearing = bearing;
	}

	public void setSpeed(int speed)
	{
		this.speed = speed;
	}

	public void setMeasureUnit(String measureUnit)
	{
		this.measureUnit = measureUnit;
	}

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("time", time);
			json.put("provider", provider);
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			json.put("accuracy", accuracy);
			json.put("altitude", altitude);
			json.put("bearing", bearing);
			json.put("speed", speed);
			json.put("unit", measureUnit);
		}
		catch (JSONException ignore)
		{
		}
		return json;
	}

	@Override
	public String toString()
	{
		return toJson().toString();
	}
}
