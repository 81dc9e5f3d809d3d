/*
 * Holds where a Redis graph is stored and which time span it covers: a common graph name, host and
 * port, a time range, and a graph name derived from the name and the range. The two convenience
 * constructors chain into the TimeRange constructor, which computes actualGraphName through Util.
 * The flat host, port and time accessors read and write through the nested HostAndPort and
 * TimeRange objects. They are hidden from JSON, so those values are serialized only inside the
 * nested objects.
 */
package com.zalmerio.redisgraph.meta;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalmerio.graph.interfaces.GraphMeta;
import com.zalmerio.graph.pojos.HostAndPort;
import com.zalmerio.graph.pojos.TimeRange;
import com.zalmerio.redisgraph.infrastructure.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RedisGraphMeta implements GraphMeta {
	private static final long serialVersionUID = 857530814610305083L;

	private String commonGraphName;
	private String actualGraphName;
	private HostAndPort hostAndPort;
	private TimeRange timeRange;
	private String actualStartTime;
	private String actualEndTime;

	/**
	 * Starts with empty nested objects so that the flat setters such as setHost have an object to
	 * write into; actualGraphName stays null until it is set.
	 */
	public RedisGraphMeta() {
		this.hostAndPort = new HostAndPort();
		this.timeRange = new TimeRange();
	}

	public RedisGraphMeta(String commonGraphName, HostAndPort hostAndPort, TimeRange timeRange) {
		this.commonGraphName = commonGraphName;
		this.hostAndPort = hostAndPort;
		this.timeRange = timeRange;
		// The derived name is computed only here, so a later setCommonGraphName or setTimeRange
		// leaves it unchanged.
		this.actualGraphName = Util.getActualGraphNameWithRange(commonGraphName, timeRange);
	}

	public RedisGraphMeta(String commonGraphName, HostAndPort hostAndPort, Long startTime, Long endTime) {
		this(commonGraphName, hostAndPort, TimeRange.of(startTime, endTime));
	}

	public RedisGraphMeta(String commonGraphName, String host, Integer port, Long startTime, Long endTime) {
		this(commonGraphName, HostAndPort.of(host, port), startTime, endTime);
	}

	@Override
	public String getCommonGraphName() {
		return commonGraphName;
	}

	public void setCommonGraphName(String commonGraphName) {
		this.commonGraphName = commonGraphName;
	}

	@Override
	public String getActualGraphName() {
		return actualGraphName;
	}

	public void setActualGraphName(String actualGraphName) {
		this.actualGraphName = actualGraphName;
	}

	public HostAndPort getHostAndPort() {
		return hostAndPort;
	}

	public void setHostAndPort(HostAndPort hostAndPort) {
		this.hostAndPort = hostAndPort;
	}

	@Override
	public TimeRange getTimeRange() {
		return timeRange;
	}

	public void setTimeRange(TimeRange timeRange) {
		this.timeRange = timeRange;
	}

	/**
	 * Ignored by JSON because the value already travels inside hostAndPort; the flat time
	 * accessors below are ignored for the same reason with timeRange.
	 */
	@JsonIgnore
	public String getHost() {
		return this.hostAndPort.getHost();
	}

	@JsonIgnore
	public void setHost(String host) {
		this.hostAndPort.setHost(host);
	}

	@JsonIgnore
	public Integer getPort() {
		return this.hostAndPort.getPort();
	}

	@JsonIgnore
	public void setPort(Integer port) {
		this.hostAndPort.setPort(port);
	}

	@JsonIgnore
	public long getStartTime() {
		return this.timeRange.getStartTime();
	}

	@JsonIgnore
	public void setStartTime(long startTime) {
		this.timeRange.setStartTime(startTime);
	}

	@JsonIgnore
	public long getEndTime() {
		return this.timeRange.getEndTime();
	}

	@JsonIgnore
	public void setEndTime(long endTime) {
		this.timeRange.setEndTime(endTime);
	}

	/**
	 * The pattern is applied in the JVM default time zone; with UTC, a start time of 0 formats as
	 * "01/01/1970 00:00".
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	public String getActualStartTime() {
		return sdf.format(new Date(this.timeRange.getStartTime()));
	}

	public String getActualEndTime() {
		return sdf.format(new Date(this.timeRange.getEndTime()));
	}

	/**
	 * Lets JSON that carries the formatted times be read back; the formatted getters still build
	 * their text from timeRange.
	 */
	public void setActualStartTime(String s) {
		this.actualStartTime = s;
	}

	public void setActualEndTime(String s) {
		this.actualEndTime = s;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Comparing getClass means an instance of a subclass is never equal to a plain
		// RedisGraphMeta.
		if (o == null || getClass() != o.getClass())
			return false;
		RedisGraphMeta that = (RedisGraphMeta) o;
		// actualGraphName is left out here and in hashCode, so two metas that differ only in that
		// name are equal and hash alike.
		return Objects.equals(commonGraphName, that.commonGraphName) && Objects.equals(hostAndPort, that.hostAndPort)
				&& Objects.equals(timeRange, that.timeRange);
	}

	@Override
	public int hashCode() {
		return Objects.hash(commonGraphName, hostAndPort, timeRange);
	}

	@Override
	public String toString() {
		// Prints the nested objects through their own toString and omits the derived graph name.
		return "{" + "commonGraphName='" + commonGraphName + '\'' + ", hostAndPort=" + hostAndPort + ", timeRange="
				+ timeRange + '}';
	}
}
