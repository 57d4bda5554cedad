package z9.drivers.allegion.engage.websocket

import org.hibernate.Session
import org.joda.time.DateTimeZone
import z9.config.AllegionEngageDriverConfig
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.DoorAccessTransaction
import z9.drivers.access.dataformat.BitBuffer
import z9.drivers.access.dataformat.DataFormatter
import z9.drivers.access.dataformat.DecodedRead
import z9.drivers.allegion.engage.AllegionEngageCredentialEncryptor
import z9.drivers.allegion.engage.Domain2AllegionEngage
import z9.drivers.allegion.engage.UserIdTracker_SyncState
import z9.drivers.allegion.engage.audits.AuditCategory
import z9.drivers.allegion.engage.audits.AuditCode
import z9.drivers.allegion.engage.json.CredentialReportEntry
import z9.drivers.allegion.engage.json.EdgeDeviceAudit
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.datalayout.DataLayoutType
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.dev.types.Door
import z9.om.evt.EvtCredRef
import z9.util.Bytes
import z9.util.Logging

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AllegionEngageWebSocketDriver() : DriverBase() {
    /** Allegion Engage driver config used by this driver. */
    private var engageDriverConfig: AllegionEngageDriverConfig? = null

    companion object {
        /**
         * Test hook: when set, each decrypted credentialReport entry invokes
         * (time, credBytes) before bit-to-Cred resolution is attempted.
         */
        @Volatile
        var testCredentialCallback: ((String, ByteArray) -> Unit)? = null
    }

    /**
     * Save EdgeDeviceAudit rows as Evt records, looking up Creds by user-id
     * where possible and decrypting RC credential-report bits for a more
     * specific Cred match.
     *
     * @param allowHold a trailing credential-category audit whose paired
     *   SUCCESS may not yet have arrived is withheld from the write and
     *   returned to the caller.
     * @return the EdgeDeviceAudit withheld for later pairing, or null if none
     */
    private fun saveAudits(
        door: Door,
        uploadedAudits: List<EdgeDeviceAudit>,
        credentialReport: List<CredentialReportEntry>?,
        controllerState: GatewayControllerState,
        doorState: DoorState,
        session: Session,
        allowHold: Boolean
    ): EdgeDeviceAudit? {
        val logPrefix = Logging.logPrefix(door)

        // Take over any audit and credential report held back from the previous upload.
        val held = doorState.heldCredentialAudit
        val heldReport = doorState.heldCredentialReport
        doorState.heldCredentialAudit = null
        doorState.heldCredentialReport = null
        doorState.heldCredentialAuditFlushTask?.cancel(false)
        doorState.heldCredentialAuditFlushTask = null
        // Prepend the held audit and the held credential report to this upload's.
        val effectiveAudits = if (held != null) listOf(held) + uploadedAudits else uploadedAudits
        val effectiveCredentialReport = if (heldReport != null) heldReport + (credentialReport ?: emptyList()) else credentialReport

        val userIdTracker = UserIdTracker_SyncState(engageDriverConfig?.numDataLayoutsToApplyWhenUnspecified_NullSafe ?: 1, logPrefix, session, door)
        userIdTracker.open()

        // Door's time zone, used for comparing and converting audit times.
        val tz = getTimeZone(door)
        val zone = if (tz != null) DateTimeZone.forID(tz) else DateTimeZone.getDefault()

        // Decrypted credentialReport entries keyed by their time string.
        val decryptedCredentialsByTime = processCredentialReport(effectiveCredentialReport, controllerState, logPrefix)

        // Pair each SUCCESS with the credential-category audit directly before it,
        // if close in time; a paired SUCCESS is not saved on its own.
        val nextSuccessAuditMap = mutableMapOf<EdgeDeviceAudit, EdgeDeviceAudit>()
        val suppressSuccessAudit = mutableSetOf<EdgeDeviceAudit>()
        var lastPushedAudit: EdgeDeviceAudit? = null
        for (audit in effectiveAudits) {
            val code = audit.auditCodeAndData.code
            if (code == AuditCode.SUCCESS) {
                val lastReported = lastPushedAudit
                if (lastReported != null && closeInTime(audit, lastReported, zone)) {
                    nextSuccessAuditMap[lastReported] = audit
                    suppressSuccessAudit.add(audit)
                }
                lastPushedAudit = null
            } else if (code?.category == AuditCategory.CREDENTIAL) {
                lastPushedAudit = audit
            }
        }
        // Withhold an unpaired credential-category audit that ends the batch:
        // its SUCCESS may be the first audit of the next upload.
        val withheld = if (allowHold && lastPushedAudit === effectiveAudits.lastOrNull()) lastPushedAudit else null

        var evtCount = 0
        var skippedCount = 0

        for (audit in effectiveAudits) {
            if (audit === withheld) continue
            if (audit in suppressSuccessAudit) { skippedCount++; continue }

            // Skip audits already recorded for this controller, keyed by the door's
            // external id, the audit's event and its time.
            val auditKey = "${door.externalId}-${audit.event}-${audit.time?.time ?: "null"}"
            if (controllerState.recordedAudits.contains(auditKey)) {
                logger.debug("$logPrefix Skipping duplicate audit: $auditKey")
                skippedCount++
                continue
            }

            try {
                // The SUCCESS paired with this audit, if any, goes into this audit's Evt.
                val nextAudit = nextSuccessAuditMap[audit]
                val evtBuilder = Domain2AllegionEngage.toEvt(door, audit, nextAudit, zone, true)

                if (DbFacade.ignoreBasedOnConfig(evtBuilder, door)) {
                    skippedCount++
                    continue
                }

                // Path 1: match the Cred by the user id in the paired SUCCESS audit's data.
                var credMatched = false
                val nextAuditData = nextAudit?.auditCodeAndData?.data

                if (nextAuditData != null) {
                    val credUnid = userIdTracker.fromUserID(nextAuditData.toInt())
                    val cred: Cred? = credUnid?.let {
                        session.get(Cred::class.java, it)
                    } as? Cred

                    if (cred != null) {
                        // Reject if cred doesn't belong to the door's account
                        if (!DbFacade.accountsMatch(cred, door.account)) {
                            logger.warn("$logPrefix Ignoring Cred not belonging to door's account: ${Logging.toRefString(cred)}")
                        } else {
                            evtBuilder.credAndCredHolder(cred)
                            evtBuilder.data(null)
                            credMatched = true
                        }
                    } else if (credUnid != null) {
                        logger.warn("$logPrefix No Cred found with unid: ${credUnid} data: ${nextAuditData}")
                    }
                }

                // Path 1b: otherwise use the decrypted credential bits reported at this
                // audit's time to find the Cred, or record the decoded card fields or raw bits.
                if (!credMatched && decryptedCredentialsByTime.isNotEmpty()) {
                    val auditTimeMs = audit.time?.time
                    val credBytes = if (auditTimeMs != null) decryptedCredentialsByTime[auditTimeMs] else null
                    if (credBytes != null) {
                        val credenInfo = lookupCredFromBits(credBytes, door, session);
                        if (credenInfo.cred != null) {
                            evtBuilder.credAndCredHolder(credenInfo.cred)
                            if (logger.isDebugEnabled) logger.debug("$logPrefix RC credential matched: ${Logging.toRefString(credenInfo.cred)}")
                        } else if (credenInfo.credNum != null) {
                            val evtCredRef = EvtCredRef(credenInfo.credNum, credenInfo.facilityCode, credenInfo.issueCode);
                            evtBuilder.evtCredRef(evtCredRef)
                            if (logger.isDebugEnabled) logger.debug("$logPrefix RC credential unknown: credNum=${credenInfo.credNum}, fc=${credenInfo.facilityCode}")
                        } else if (credenInfo.rawBits != null) {
                            val bytes = credBytes.size * 8
                            val dataStr = if (credenInfo.rawBits.length < 228)  "${bytes} bits: ${credenInfo.rawBits}" else "${bytes} bits: ${credenInfo.rawBits.substring(0, 228)}..."
                            evtBuilder.data(dataStr)
                            if (logger.isDebugEnabled) logger.debug("$logPrefix RC credential could not decode, storing raw bits")
                        }
                    }
                }

                dbFacade?.saveEvt(logPrefix, session, evtBuilder)
                evtCount++

                recordRestorableAlarm(
                    doorState = doorState,
                    evtBuilder = evtBuilder
                )

                // Track the recorded audit so a replay of it is skipped; the key is
                // built the same way as for the lookup above.
                controllerState.recordedAudits.add(auditKey)
            } catch (e: UnconvertableDomainObjectException) {
                logger.warn("$logPrefix Unconvertable audit: $audit: $e")
                skippedCount++
            }
        }

        if (withheld != null) {
            doorState.heldCredentialAudit = withheld
            doorState.heldCredentialReport = credentialReport
            logger.debug("$logPrefix Holding ${withheld.event} for the SUCCESS that may be in the next upload")
        }
        logger.info("$logPrefix Saved $evtCount audit(s), skipped $skippedCount")

        return withheld
    }

    /**
     * Decrypt the credentialReport entries with the site key and return the
     * plaintext bytes, with FF padding removed, keyed by each entry's `time` string.
     */
    private fun processCredentialReport(
        credentialReport: List<CredentialReportEntry>?,
        controllerState: GatewayControllerState,
        logPrefix: String
    ): Map<String, ByteArray> {
        if (credentialReport.isNullOrEmpty()) return emptyMap()

        val siteKey = controllerState.siteKeyBytes
        if (siteKey == null) {
            logger.warn("$logPrefix Cannot decrypt credentialReport: no site key available")
            return emptyMap()
        }

        val out = mutableMapOf<String, ByteArray>()
        for (reportEntry in credentialReport) {
            val credHex = reportEntry.cred
            val timeField = reportEntry.time
            if (credHex.isNullOrBlank() || timeField.isNullOrBlank()) {
                logger.debug("$logPrefix Skipping credentialReport entry with missing cred or time")
                continue
            }

            try {
                val credBytes = Bytes.fromHexString(credHex)
                if (credBytes.size != 16) {
                    logger.warn("$logPrefix Invalid credentialReport cred length: ${credBytes.size} (expected 16)")
                    continue
                }

                val decryptedBytes = AllegionEngageCredentialEncryptor.decrypt(credBytes, siteKey)
                val actualDataBytes = AllegionEngageCredentialEncryptor.removeFFPadding(decryptedBytes)

                if (logger.isDebugEnabled) {
                    logger.debug("$logPrefix Decrypted credentialReport: time=$timeField, cred=${Bytes.toHexString(actualDataBytes)}")
                }

                // Test-only invocation before bit-to-Cred resolution.
                testCredentialCallback?.invoke(timeField, actualDataBytes)

                out[timeField] = actualDataBytes
            } catch (e: Exception) {
                logger.warn("$logPrefix Error decrypting credentialReport entry: $e")
            }
        }

        if (out.isNotEmpty()) logger.info("$logPrefix Processed ${out.size} credentialReport entry(ies)")
        return out
    }

    /**
     * Find the Cred for decrypted credential bits by card number, narrowing
     * by facility and issue code when several Creds match.
     *
     * The bits in each byte are reversed first to get the bit order of the
     * data layouts. Without a Cred match, the result carries the decoded card
     * fields, or the raw bit string if no format decodes the bits.
     */
    private fun lookupCredFromBits(credData: ByteArray, door: Door, session: Session): CredLookupResult {
        if (credData.isEmpty()) return CredLookupResult()
        val logPrefix = Logging.logPrefix(door);
        val bits = credData.size * 8

        if (logger.isDebugEnabled) {
            logger.debug("$logPrefix lookupCredFromBits: data=${Bytes.toHexString(credData)} (${bits} bits)")
        }

        // Reverse each byte's bits
        val normalizedData = ByteArray(credData.size)
        for (idx in credData.indices) {
            normalizedData[idx] = reverseBitsInByte(credData[idx])
        }

        if (logger.isDebugEnabled) {
            logger.debug("$logPrefix lookupCredFromBits: normalized=${Bytes.toHexString(normalizedData)}")
        }
        // Raw bit string, returned when no format decodes the bits.
        val rawBits = BitBuffer(normalizedData, bits).toBinaryString();

        val accountUnid = door.account?.unid

        // Get the account's data layouts from the database for bit parsing.
        val dataLayouts = DbFacade.addAccountCriteria(accountUnid, session.createCriteria(DataLayout::class.java)).list() as List<DataLayout>

        // Try to decode the bit stream with any enabled binary-format layout.
        var decodedRead: DecodedRead? = null
        for (dataLayout in DbFacade.enabledDataLayouts(dataLayouts)) {
            // Only basic layouts are tried.
            if (dataLayout.layoutType != DataLayoutType.BASIC) {
                continue
            }

            val format = (ObjectModel.proxySafeCast(dataLayout, BasicDataLayout::class.java))?.dataFormat as? BinaryFormat ?: continue

            val formatBits = format.maxBits
            if (formatBits > bits) {
                // Not enough bits to fill this format.
                // Better to skip this layout and try a shorter one or the raw bits.
                continue
            }

            try {
                val bitBuffer = BitBuffer(normalizedData, formatBits)
                val formatter = DataFormatter.forDataFormat(format, false)
                decodedRead = formatter.decode(bitBuffer)

                if (logger.isDebugEnabled) {
                    logger.debug("$logPrefix lookupCredFromBits: decoded with format ${format.name} (${formatBits} bits)")
                }
                break
            } catch (e: Exception) {
                if (logger.isDebugEnabled) {
                    logger.debug("$logPrefix lookupCredFromBits: failed to decode with format ${format.name}: $e")
                }
            }
        }

        if (decodedRead == null) {
            if (logger.isDebugEnabled) {
                logger.debug("$logPrefix lookupCredFromBits: could not decode with any format")
            }
            return CredLookupResult(rawBits = rawBits)
        }

        // Extract credNum, facility code and issue code
        val fields = DoorAccessTransaction.extractDecodedReadFields_Tuple(decodedRead)
        val credNum = fields.credNum
        if (credNum == null) {
            return CredLookupResult(rawBits = rawBits)
        }

        if (logger.isDebugEnabled) {
            logger.debug("$logPrefix lookupCredFromBits: decoded credNum=$credNum, facilityCode=${fields.facilityCode}, issueCode=${fields.issueCode}")
        }

        // Find Creds by exact cred number.
        val creds = findCredsByCredNum(session, credNum, accountUnid)

        if (creds.isEmpty()) {
            if (logger.isDebugEnabled) {
                logger.debug("$logPrefix lookupCredFromBits: no Cred found for credNum=$credNum")
            }
            return CredLookupResult(credNum = credNum, facilityCode = fields.facilityCode, issueCode = fields.issueCode)
        }

        // If we have multiple matches, try to narrow by facility and issue code
        if (creds.size > 1) {
            if (logger.isDebugEnabled) {
                logger.debug("$logPrefix lookupCredFromBits: ${creds.size} Creds found for credNum=$credNum, checking facility/issue codes")
            }
            for (cred in creds) {
                val credFacilityCode = DbFacade.getFacilityCode(cred)
                val credIssueCode = DbFacade.getIssueCode(cred)

                val facilityMatches = (fields.facilityCode == null || credFacilityCode == null || fields.facilityCode == credFacilityCode)
                val issueMatches = (fields.issueCode == null || credIssueCode == null || fields.issueCode == credIssueCode)

                if (facilityMatches && issueMatches) {
                    if (logger.isDebugEnabled) {
                        logger.debug("$logPrefix lookupCredFromBits: matched Cred ${Logging.toRefString(cred)} by facility/issue code")
                    }
                    return CredLookupResult(cred = cred)
                }
            }
            // No exact match by facility/issue code, return first match anyway
        }

        // Return the first match
        val result = creds[0]
        if (logger.isDebugEnabled && creds.size > 1) {
            logger.debug("$logPrefix lookupCredFromBits: returning first of ${creds.size} Creds: ${Logging.toRefString(result)}")
        }
        return CredLookupResult(cred = result)
    }
}
