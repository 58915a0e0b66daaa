package com.telmevio.commander.report;

import android.content.Context;
import android.location.Location;

import com.elritec.wheresmyandroid.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fix kept in the passive location history and uploaded later. It adds the source ("interval",
 * "boot"...) to the Commander record. toString round-trips through the String constructor, and a
 * record that could not be read (empty or bad text, no fix) is not valid.
 */
public class LocationRecord extends com.telmevio.commander.model.LocationRecord
{
	private String source;
	private boolean valid = false;

	public LocationRecord(Context context, Location location, String source)
	{
		this.source = source;
		if (location == null)
			return;
		setTime(location.getTime());
		setProvider(location.getProvider());
		setLatitude(location.getLatitude());
		setLongitude(location.getLongitude());
		setAccuracy(Math.round(location.getAccuracy()));
		setAltitude(Math.round(location.getAltitude()));
		setBearing(Math.round(location.getBearing()));
		setSpeed(Math.round(location.getSpeed()));
		setMeasureUnit(AppUtils.getPreferences(context).getString("measure_unit", "us"));
		valid = isOnEarth();
	}

	public LocationRecord(String serialized)
	{
		this(parse(serialized));
	}

	public LocationRecord(JSONObject json)
	{
		if (json == null || !json.has("latitude") || !json.has("longitude"))
			return;
		time = json.optLong("time");
		provider = json.optString("provider", null);
		latitude = json.optDouble("latitude");
		longitude = json.optDouble("longitude");
		accuracy = json.optInt("accuracy");
		altitude = json.optLong("altitude");
		bearing = json.optInt("bearing");
		speed = json.optInt("speed");
		measureUnit = json.optString("unit", null);
		source = json.optString("source", null);
		valid = isOnEarth();
	}

	private static JSONObject parse(String serialized)
	{
		try
		{
			return new JSONObject(serialized);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private boolean isOnEarth()
	{
		return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
	}

	public boolean isValid()
	{
		return valid;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	@Override
	public JSONObject toJson()
	{
		JSONObject json = super.toJson();
		try
		{
			json.put("source", source);
		}
		catch (JSONException ignore)
		{
		}
		return json;
	}
}
