package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import z9.db.DbFacade;
import z9.drivers.SkipDomainObjectException;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.access.AccessTransaction;
import z9.drivers.access.DerivedDoorAccessRestrictions;
import z9.drivers.access.DoorAccessTransaction;
import z9.drivers.access.SchedsOrAlways;
import z9.drivers.access.dataformat.BitBuffer;
import z9.drivers.access.dataformat.DataFormatter;
import z9.drivers.access.dataformat.DataFormatterException;
import z9.drivers.access.dataformat.DecodedRead;
import z9.drivers.access.dataformat.DecodedReadElement;
import z9.drivers.allegion.engage.json.EngageDateTime;
import z9.drivers.allegion.engage.json.UserRecord;
import z9.drivers.allegion.engage.json.enums.CredentialFunction;
import z9.drivers.allegion.engage.json.enums.CredentialType;
import z9.meta.ObjectModel;
import z9.obfuscation.Obfuscate;
import z9.om.cred.CardPin;
import z9.om.cred.CardPinTemplate;
import z9.om.cred.CommandCredTemplateType;
import z9.om.cred.Cred;
import z9.om.cred.CredCommandBehavior;
import z9.om.cred.CredLifecycle;
import z9.om.cred.CredTemplate;
import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.dataformat.DataFormatField;
import z9.om.cred.dataformat.DataFormatType;
import z9.om.cred.dataformat.binary.BinaryElement;
import z9.om.cred.dataformat.binary.BinaryElementType;
import z9.om.cred.dataformat.binary.BinaryFormat;
import z9.om.cred.dataformat.binary.FieldBinaryElement;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.datalayout.DataLayoutType;
import z9.om.cred.datalayout.basic.BasicDataLayout;
import z9.om.cred.priv.DoorAccessModifiers;
import z9.om.dev.DevPlatform;
import z9.om.dev.types.Door;
import z9.om.sched.SchedRestriction;
import z9.util.Bytes;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;
import z9.xml.BinaryFormatRef;
import z9.xml.CredTemplateRef;
import z9.xml.DataLayoutRef;

/**
 * <p>Converts credentials into {@link UserRecord}s.</p>
 *
 */
@Obfuscate
public class Domain2AllegionEngage
{
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(Domain2AllegionEngage.class, "z9.drivers.allegion.engage", "Domain2AllegionEngage");

	/**
	 * <p>The earliest allowed activation date.</p>
	 */
	static final EngageDateTime USER_RECORD_MIN_ACTIVATION_EXPIRATION_DATE_TIME;

	/**
	 * <p>The latest allowed expiration date (which is also used if the credential has no expiration date).</p>
	 */
	static final EngageDateTime USER_RECORD_NO_EXPIRATION_DATE_TIME;

	static
	{
		// initialize static bounds

		USER_RECORD_MIN_ACTIVATION_EXPIRATION_DATE_TIME = new EngageDateTime("20100101000000");

		USER_RECORD_NO_EXPIRATION_DATE_TIME = new EngageDateTime("21351231235959");
	}

	/**
	 * @param src
	 *            the source Cred
	 * @param deviceHqTimeZone
	 *            the {@link DateTimeZone} used for the activation and expiration dates
	 * @param siteKeyBytes
	 *            the site key.
	 * @param door
	 *            the device
	 * @param defaultSchedsIndices
	 *            schedUnids mapped to their schedule indices
	 * @param dataLayouts
	 *            the IDataLayouts from the ServiceDevice
	 * @param dataLayoutIndex
	 *            which data layout (fmt) index this is
	 * @param userIdTracker
	 *            user id generator and tracker -- should be created per ServiceDevice
	 * @return never {@code null}
	 * @throws UnconvertableDomainObjectException
	 */
	@NonNull
	@SuppressFBWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
	public static SortableUserRecord toUserRecord(@NonNull Cred src, @NonNull DateTimeZone deviceHqTimeZone, @NonNull byte[] siteKeyBytes, @NonNull Door door, @NonNull SchedsMap defaultSchedsIndices, @NonNull List<DataLayout> dataLayouts, int dataLayoutIndex, @NonNull UserIdTracker userIdTracker, DateTime now) throws UnconvertableDomainObjectException
	{
		if (src.getAllowedPrivTypes() != null && NullSafe.equals(src.getAllowedPrivTypes().getDoor(), true))
		{
			// continue
		}
		else
		{
			throw new SkipDomainObjectException("!allowedPrivTypes.door");
		}

		String pin = DbFacade.getPin(src);

		CardPin cardPin = src.getCardPin();
		if (cardPin == null)
		{
			throw new SkipDomainObjectException("no cardPin");
		}

		// PIN-only command cred (COMMAND_CODE) not supported
		final BigInteger credNum = cardPin.getCredNum();
		if (src.getLifecycle() == CredLifecycle.COMMAND_CODE)
		{
			throw new SkipDomainObjectException("PIN-only command cred (COMMAND_CODE) not supported");
		}
		// no credNum or pin
		else if (NullSafe.isNullOrBlank(pin) && credNum == null)
		{
			throw new SkipDomainObjectException("No credNum or pin");
		}
		// no credNum, SUPPORT_PIN_ONLY=false
		else if (credNum == null)
		{
			throw new SkipDomainObjectException("No credNum, SUPPORT_PIN_ONLY=false");
		}

		final DoorAccessModifiers doorAccessModifiers = AccessTransaction.getDoorAccessModifiers(src);

		final UserRecord result = new UserRecord();

		result.adaEnable = NullSafe.equals(doorAccessModifiers.getExtDoorTime(), true);

		if (src.getLifecycle() == CredLifecycle.COMMAND)
		{
			final CredCommandBehavior commandBehavior = src.getCommandBehavior();
			if (commandBehavior == null)
			{
				throw new SkipDomainObjectException("No CredCommandBehavior");
			}

			final CommandCredTemplateType commandCredTemplateType = commandBehavior.getCommandCredTemplateType();
			if (commandCredTemplateType == null)
			{
				throw new SkipDomainObjectException("No CommandCredTemplateType");
			}

			result.function = Domain2AllegionEngage.toCredentialFunction(commandCredTemplateType);
		}
		else if (NullSafe.equals(doorAccessModifiers.getPrivacyExempt(), true))
		{
			result.function = CredentialFunction.PASSTHRU;
		}
		else
		{
			result.function = CredentialFunction.NORMAL;
		}

		result.credentialSchedules = new ArrayList<Integer>();

		final SchedsOrAlways schedsOrAlways = SchedsOrAlways.getAccessGrantedScheds(src, door, now);
		if (schedsOrAlways.always)
		{
			result.credentialSchedules.add(SchedsMap.alwaysIndex);
		}
		else if (!schedsOrAlways.isNever())
		{
			if (logger.isTraceEnabled())
			{
				logger.trace(Logging.logPrefix(src) + "toUserRecord: " + Logging.toRefString(src) + ": schedsOrAlways: " + schedsOrAlways);
			}

			final Set<Integer> indices = new TreeSet<Integer>();
			for (int schedUnid : schedsOrAlways.schedUnids)
			{
				final Set<Integer> indicesThisSched = defaultSchedsIndices.map.get(schedUnid);
				if (indicesThisSched != null)
				{
					indices.addAll(indicesThisSched);
					if (logger.isTraceEnabled())
					{
						logger.trace(Logging.logPrefix(src) + "toUserRecord: " + Logging.toRefString(src) + ": schedUnid=" + schedUnid + " -> indicesThisSched=" + indicesThisSched);
					}
				}
				else
				{
					if (logger.isTraceEnabled())
					{
						logger.trace(Logging.logPrefix(src) + "toUserRecord: " + Logging.toRefString(src) + ": schedUnid=" + schedUnid + " not found in schedsMap");
					}
				}
			}

			if (logger.isTraceEnabled())
			{
				logger.trace(Logging.logPrefix(src) + "toUserRecord: " + Logging.toRefString(src) + ": schedule indices: " + indices);
			}

			if (!indices.isEmpty())
			{
				result.credentialSchedules.addAll(indices);
			}
		}

		final java.util.Date effective = AccessTransaction.getEffective(src);
		if (effective == null)
		{
			result.activationDateTime = USER_RECORD_MIN_ACTIVATION_EXPIRATION_DATE_TIME;
		}
		else
		{
			final EngageDateTime activationDateTime = new EngageDateTime(effective, true, deviceHqTimeZone);
			if (activationDateTime.compareTo(USER_RECORD_MIN_ACTIVATION_EXPIRATION_DATE_TIME) < 0)
			{
				result.activationDateTime = USER_RECORD_MIN_ACTIVATION_EXPIRATION_DATE_TIME;
			}
			else
			{
				result.activationDateTime = activationDateTime;
			}
		}

		final java.util.Date expires = AccessTransaction.getExpires(src);
		if (expires == null)
		{
			result.expirationDateTime = USER_RECORD_NO_EXPIRATION_DATE_TIME;
		}
		else
		{
			final EngageDateTime expirationDateTime = new EngageDateTime(expires, true, deviceHqTimeZone);
			if (expirationDateTime.compareTo(USER_RECORD_MIN_ACTIVATION_EXPIRATION_DATE_TIME) < 0)
			{
				result.expirationDateTime = USER_RECORD_MIN_ACTIVATION_EXPIRATION_DATE_TIME;
			}
			else if (expirationDateTime.compareTo(USER_RECORD_NO_EXPIRATION_DATE_TIME) > 0)
			{
				result.expirationDateTime = USER_RECORD_NO_EXPIRATION_DATE_TIME;
			}
			else
			{
				result.expirationDateTime = expirationDateTime;
			}
		}

		String sortKey = null;
		if (credNum != null)
		{
			final BinaryFormat binaryFormat = getBinaryFormat(src, dataLayouts, dataLayoutIndex, userIdTracker.getNumDataLayoutsToApplyWhenUnspecified());

			final Integer facilityCode = DbFacade.getFacilityCode(src);
			if (hasFacilityCode_ButUnspecified(binaryFormat))
			{
				if (facilityCode == null)
				{
					throw new UnconvertableDomainObjectException("No facility code available, required by " + new BinaryFormatRef(binaryFormat));
				}
			}

			final BigInteger issueCode = DbFacade.getIssueCode(src);
			if (hasIssueCode(binaryFormat))
			{
				if (issueCode == null)
				{
					throw new UnconvertableDomainObjectException("No issue code available, required by " + new BinaryFormatRef(binaryFormat));
				}
			}

			byte[] credentialBytes;
			BitBuffer bitBuffer;
			try
			{
				bitBuffer = toBitBuffer(binaryFormat, credNum, facilityCode, issueCode);
			}
			catch (DataFormatterException e)
			{
				throw new UnconvertableDomainObjectException(e);
			}
			try
			{
				final byte[] sixteenBytesFFpadded = AllegionEngageCredentialEncryptor.to16BytesFFpadded(bitBuffer);
				sortKey = Bytes.toHexString(sixteenBytesFFpadded);
				credentialBytes = AllegionEngageCredentialEncryptor.encrypt(sixteenBytesFFpadded, siteKeyBytes);
			}
			catch (Exception e)
			{
				throw new UnconvertableDomainObjectException(e);
			}
			// TODO: replace with lowercase? / endianness?
			final String credentialBytesHex = Bytes.toHexString(credentialBytes).toUpperCase();

			result.primaryCredential = credentialBytesHex;
			result.primaryCredentialType = CredentialType.CARD;
		}
		// no credNum for dataLayoutIndex=#
		else if (dataLayoutIndex > 0)
		{
			throw new SkipDomainObjectException("no credNum for dataLayoutIndex=" + dataLayoutIndex);
		}

		if (result.credentialSchedules.isEmpty())
		{
			if (logger.isTraceEnabled())
			{
				logger.trace(Logging.logPrefix(src) + "toUserRecord: " + Logging.toRefString(src) + ": credentialSchedules.isEmpty, setting function to BLOCKED");
			}
			result.function = CredentialFunction.BLOCKED;
		}

		result.userID = userIdTracker.toUserID(src, dataLayoutIndex);

		return new SortableUserRecord(sortKey, result);
	}

	static void getAccessGrantedScheds_UseDerivedDoorAccessRestrictions(Cred src, Door door)
	{
		final DerivedDoorAccessRestrictions derivedDoorAccessRestrictions = new DerivedDoorAccessRestrictions();

		// For sanity checking.
		if (door.getDevPlatform() != DevPlatform.ALLEGION_ENGAGE)
		{
			throw new IllegalArgumentException("Expected Door DevPlatform to be ALLEGION_ENGAGE: " + door.getDevPlatform());
		}

		if (DoorAccessTransaction.computeDerivedDoorAccessRestrictions(src, door, derivedDoorAccessRestrictions))
		{
			final SchedRestriction schedRestriction = derivedDoorAccessRestrictions.schedRestriction;
			if (schedRestriction != null)
			{
				if (schedRestriction.isEmpty())
				{
				}
			}
		}
	}

	public static class SchedsMap
	{
		/**
		 * <p>Schedule indices are 1-based.</p>
		 * 
		 */
		public static final int alwaysIndex = 1;

		/**
		 * <p>schedUnid -> indices</p>
		 * 
		 */
		public Map<Integer, Set<Integer>> map = new HashMap<Integer, Set<Integer>>();
	}

	static boolean isAcceptable(@NonNull DataLayout candidate)
	{
		if (candidate.getLayoutType() != DataLayoutType.BASIC)
		{
			return false;
		}

		final BasicDataLayout basicDataLayoutCandidate = (BasicDataLayout) ObjectModel.proxySafeCast(candidate, BasicDataLayout.class);

		final DataFormat dataFormatCandidate = basicDataLayoutCandidate.getDataFormat();
		if (dataFormatCandidate == null)
		{
			return false;
		}

		if (dataFormatCandidate.getDataFormatType() != DataFormatType.BINARY)
		{
			return false;
		}

		return true;
	}

	static List<DataLayout> acceptableDataLayouts(@NonNull List<DataLayout> dataLayouts)
	{
		final List<DataLayout> acceptableCandidates = new ArrayList<DataLayout>();
		for (DataLayout candidate : dataLayouts)
		{
			if (isAcceptable(candidate))
			{
				acceptableCandidates.add(candidate);
			}
		}
		return acceptableCandidates;
	}

	/**
	 * @param src
	 * @param dataLayouts
	 * @param dataLayoutIndex
	 * @param applyUpTo
	 *            the number of data layouts to apply when the template allows any data layout
	 * @return never {@code null}
	 * @throws UnconvertableDomainObjectException
	 */
	@NonNull
	static BinaryFormat getBinaryFormat(@NonNull Cred src, @NonNull List<DataLayout> dataLayouts, int dataLayoutIndex, int applyUpTo) throws UnconvertableDomainObjectException
	{
		final CredTemplate credTemplate = src.getCredTemplate();
		if (credTemplate == null)
		{
			throw new UnconvertableDomainObjectException("No CredTemplate");
		}
		else
		{
			final CardPinTemplate cardPinTemplate = credTemplate.getCardPinTemplate();
			if (cardPinTemplate == null)
			{
				throw new UnconvertableDomainObjectException("No CardPinTemplate");
			}
			else
			{
				DataLayout dataLayout = null;

				if (NullSafe.equals(cardPinTemplate.getAnyDataLayout(), true))
				{
					if (dataLayouts.isEmpty())
					{
						logger.warn(Logging.logPrefix(src) + "getBinaryFormat: " + new CredTemplateRef(credTemplate) + ": anyDataLayout=true: no data layouts");
					}
					else
					{
						final List<DataLayout> acceptableCandidates = acceptableDataLayouts(dataLayouts);
						if (applyUpTo == 1 && dataLayoutIndex == 0)
						{
							// single data layout

							if (acceptableCandidates.size() == 1)
							{
								dataLayout = acceptableCandidates.get(0);
								if (logger.isDebugEnabled())
								{
									logger.debug(Logging.logPrefix(src) + "getBinaryFormat: " + new CredTemplateRef(credTemplate) + ": anyDataLayout=true: 1 suitable data layout, choosing: " + new DataLayoutRef(dataLayout));
								}
							}
							else if (acceptableCandidates.isEmpty())
							{
								logger.warn(Logging.logPrefix(src) + "getBinaryFormat: " + new CredTemplateRef(credTemplate) + ": anyDataLayout=true: no suitable data layouts");
							}
							else
							{
								// TODO: how do we pick?

								dataLayout = acceptableCandidates.get(0);
								logger.warn(Logging.logPrefix(src) + "getBinaryFormat: " + new CredTemplateRef(credTemplate) + ": anyDataLayout=true: " + acceptableCandidates.size() + " suitable data layouts, choosing: " + new DataLayoutRef(dataLayout));
							}
						}
						else
						{
							if (dataLayoutIndex == 0 && acceptableCandidates.size() >= applyUpTo)
							{
								logger.warn(Logging.logPrefix(src) + "getBinaryFormat: " + new CredTemplateRef(credTemplate) + ": anyDataLayout=true: " + acceptableCandidates.size() + ", numDataLayoutsToApplyWhenUnspecified=" + applyUpTo);
							}

							if (acceptableCandidates.isEmpty())
							{
								logger.warn(Logging.logPrefix(src) + "getBinaryFormat: " + new CredTemplateRef(credTemplate) + ": anyDataLayout=true: no suitable data layouts");
							}
							else
							{
								if (acceptableCandidates.size() <= dataLayoutIndex)
								{
									throw new SkipDomainObjectException("no DataLayout for dataLayoutIndex=" + dataLayoutIndex);
								}
								else
								{
									dataLayout = acceptableCandidates.get(dataLayoutIndex);
									if (logger.isDebugEnabled())
									{
										logger.debug(Logging.logPrefix(src) + "getBinaryFormat: " + new CredTemplateRef(credTemplate) + ": anyDataLayout=true: dataLayoutIndex=" + dataLayoutIndex + ", using: " + new DataLayoutRef(dataLayout));
									}
								}
							}
						}
					}
				}
				else
				{
					dataLayout = cardPinTemplate.getDataLayout();
				}

				if (dataLayout == null)
				{
					throw new UnconvertableDomainObjectException("No DataLayout");
				}

				if (dataLayout.getLayoutType() != DataLayoutType.BASIC)
				{
					throw new UnconvertableDomainObjectException("Unsupported DataLayoutType: " + dataLayout.getLayoutType());
				}
				else
				{
					final BasicDataLayout basicDataLayout = (BasicDataLayout) ObjectModel.proxySafeCast(dataLayout, BasicDataLayout.class);

					final DataFormat dataFormat = basicDataLayout.getDataFormat();
					if (dataFormat == null)
					{
						throw new UnconvertableDomainObjectException("No DataFormat");
					}
					else if (dataFormat.getDataFormatType() != DataFormatType.BINARY)
					{
						throw new UnconvertableDomainObjectException("Unsupported DataFormatType: " + dataFormat.getDataFormatType());
					}
					else
					{
						return (BinaryFormat) ObjectModel.proxySafeCast(dataFormat, BinaryFormat.class);
					}
				}
			}
		}
	}

	/**
	 * @param binaryFormat
	 * @param credNum
	 *            always non-null
	 * @param facilityCode
	 *            nullable
	 * @param issueCode
	 *            nullable
	 * @return never {@code null}
	 * @throws DataFormatterException
	 */
	static BitBuffer toBitBuffer(BinaryFormat binaryFormat, @NonNull BigInteger credNum, @CheckForNull Integer facilityCode, @CheckForNull BigInteger issueCode) throws DataFormatterException
	{
		final DataFormatter dataFormatter = DataFormatter.forDataFormat(binaryFormat);

		final DecodedRead decodedRead = new DecodedRead(new DecodedReadElement[] { new DecodedReadElement(DataFormatField.CRED_NUM, credNum) });
		if (facilityCode != null)
		{
			decodedRead.getElements().add(new DecodedReadElement(DataFormatField.FACILITY_CODE, BigInteger.valueOf(facilityCode)));
		}
		if (issueCode != null)
		{
			decodedRead.getElements().add(new DecodedReadElement(DataFormatField.ISSUE_CODE, issueCode));
		}
		final BitBuffer bitBuffer = new BitBuffer(binaryFormat.getMaxBits(), binaryFormat.getMaxBits());
		dataFormatter.encode(bitBuffer, decodedRead);

		return bitBuffer;
	}

	/**
	 * @param binaryFormat
	 *            non-null
	 * @return true if the format has a FACILITY_CODE field without a static value
	 */
	static boolean hasFacilityCode_ButUnspecified(@NonNull BinaryFormat binaryFormat)
	{
		for (BinaryElement e : binaryFormat.getElements())
		{
			if (e.getType() == BinaryElementType.FIELD)
			{
				final FieldBinaryElement fbe = (FieldBinaryElement) ObjectModel.proxySafeCast(e, FieldBinaryElement.class);
				if (fbe.getField() == DataFormatField.FACILITY_CODE)
				{
					return fbe.getStaticValue() == null;
				}
			}
		}
		// no FACILITY_CODE field
		return false;
	}

	/**
	 * @param binaryFormat
	 *            non-null
	 * @return true if the field is present
	 */
	static boolean hasIssueCode(@NonNull BinaryFormat binaryFormat)
	{
		return hasField(binaryFormat, DataFormatField.ISSUE_CODE);
	}

	/**
	 * @param binaryFormat
	 *            non-null
	 * @param field
	 *            non-null
	 * @return true if the field is present
	 */
	static boolean hasField(@NonNull BinaryFormat binaryFormat, @NonNull DataFormatField field)
	{
		for (BinaryElement e : binaryFormat.getElements())
		{
			if (e.getType() == BinaryElementType.FIELD)
			{
				final FieldBinaryElement fbe = (FieldBinaryElement) ObjectModel.proxySafeCast(e, FieldBinaryElement.class);
				if (fbe.getField() == field)
				{
					return true;
				}
			}
		}
		return false;
	}

}
