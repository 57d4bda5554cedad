package z9.drivers.allegion.engage.om;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.network.WifiSecurityType;

/**
 * The access point an ENGAGE Wi-Fi lock is to use, sent to it as its new access point configuration.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Embeddable
public class AllegionEngageWiFiSettings
{
	/** Whether the lock is to switch to this access point */
	@Column(name = "wifiEnabled")
	private Boolean enabled;

	@Column(name = "wifiSsid")
	private String ssid;

	/** User name, for enterprise security */
	@Column(name = "wifiUsername")
	private String username;

	@Column(name = "wifiPassword")
	private String password;

	@Enumerated(EnumType.STRING)
	@Column(name = "wifiSecurityType")
	private WifiSecurityType securityType;

	/** When the lock is to switch to this access point */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "wifiEffective")
	private Date effective;

	public Boolean getEnabled()
	{
		return enabled;
	}

	public String getSsid()
	{
		return ssid;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	public WifiSecurityType getSecurityType()
	{
		return securityType;
	}

	public Date getEffective()
	{
		return effective;
	}
}
