/*
 * Verifies one signature, or a lone time stamp or evidence record, and turns the outcome into an
 * integer result plus a report of VerificationMessage codes; it also renders such a report as HTML
 * and copies one into another list. The main verifySignature overload runs fixed stages in order:
 * evidence records, choosing a container by sniffing the content bytes, archive V3, content and
 * signature time stamps, signer chain validation through validateSignerChain, digest verification,
 * and revocation of attribute and signer certificates. The local vectors messages,
 * paragraphMessages and report are shared with every validator it calls and are filled as it goes.
 * Stage order matters because the time stamps refine implied_sig_time before the chain and
 * revocation checks use it. buildHtmlReport consumes the finished report; addMessages filters it
 * for another list.
 */
package welroren.secsignersigg;

import welroren.secsignerext.MessageResources;
import welroren.secsignerext.Log;
import welroren.secsignerext.AlgorithmIdentifier;
import welroren.secsignerext.Asn1ObjectIdentifier;
import welroren.secsignerext.AttrCertificate;
import welroren.secsignerext.ByteUtil;
import welroren.secsignerext.CertExtension;
import welroren.secsignerext.CertificateBase;
import welroren.secsignerext.CryptoException;
import welroren.secsignerext.HexUtil;
import welroren.secsignerext.KeyUsageExtension;
import welroren.secsignerext.OcspResponse;
import welroren.secsignerext.TimeStampToken;
import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import welroren.secpki.bo.CertificateCheckResult;

/**
 * Holds only static methods and no fields, so calls share no state beyond the objects passed in.
 */
public class SignatureVerifier {
	/**
	 * Convenience overload: delegates with no fixed digest, attribute checker or qualification
	 * result, resignAuxSignature false, addNonQualMsg null and both suppress flags false.
	 */
	public static VerificationResult verifySignature(
			ValidationContext validationContext,
			byte[] content, SignatureContainer sigContent,
			String fieldName,
			byte[] concat,
			DigestState fixedDigestState,
			String requiredSignerHash,
			byte[] archiveTimestamp,
			byte[] timestamp,
			byte[][] evidenceRecords, 
			int attListNumber,
			OcspClient ocspClient, 
			boolean checkRevocation,
			boolean checkOCSPOnline,
			int sigAttList, 
			String signatureImportFormat,
			SignerCertificate[] externalSignerCerts,
			boolean addCirculationMsg, Long lifeTime,
			boolean requireValidCa , boolean requireQc,
			boolean requireBeforeExp,
			Date signTime,
			Connection conn) {

		return verifySignature(
			validationContext, content, sigContent, fieldName, concat, 
			fixedDigestState, null, requiredSignerHash, archiveTimestamp, timestamp, evidenceRecords,
			attListNumber, ocspClient, checkRevocation, checkOCSPOnline, null, null, sigAttList, signatureImportFormat,
			externalSignerCerts, addCirculationMsg, lifeTime, false, null, false, false, 
			requireValidCa, requireQc, requireBeforeExp, signTime, conn
		);

    }
	
	/**
	 * Returns a VerificationResult whose int result is 1 (valid), 7 (revoked), 3, -4 (tampered),
	 * 10 (crypto failure) or 2 with a container; 13, 14, 4, 5 or -1 without one; 11 or 12 with no
	 * signer certificate; -8, -2 or a font code on an exception. The report vector gets a status
	 * code derived from that result.
	 */
	public static VerificationResult verifySignature(
		ValidationContext validationContext,
		byte[] content, SignatureContainer sigContent,
		String fieldName,
		byte[] concat,
		DigestState fixedDigestState,
		byte[] fixedDigest,
		String requiredSignerHash,
		byte[] archiveTimestamp,
		byte[] timestamp,
		byte[][] evidenceRecords, 
		int attListNumber,
		OcspClient ocspClient, 
		boolean checkRevocation,
		boolean checkOCSPOnline,
		AttributeCertChecker acc,
		CertificateCheckResult qcResult,
		int sigAttList, 
		String signatureImportFormat,
		SignerCertificate[] externalSignerCerts,
		boolean addCirculationMsg, 
		Long lifeTime,
		boolean resignAuxSignature,
		Boolean addNonQualMsg,
		boolean suppressMissingCaCondition,
		boolean suppressNoQCCondition,
		boolean requireValidCa , boolean requireQc,
		boolean requireBeforeExp,
		Date sigDate,
		Connection conn) {

		
		// Stays -1 when no branch assigns it, for example without a container, external time stamp
		// or valid digest; -1 then maps to status 6022.
		int result = -1;
		Vector appendMsgs = new Vector();
		// Set only for a PKCS#7 container that is not well formed, and then framed by separators
		// near the top of the report.
		VerificationMessage suffixMsg = null;
		Vector prefixMessages = new Vector();
		// Revocation status of the signer's own certificate (chain index 0); added to appendMsgs
		// when the report is assembled.
		VerificationMessage ocspMessage = null;
		Vector messages = new Vector();
		Vector evidenceRecordMsgs = null;
		// Each time stamp gets its own message block; the three lists are appended after the
		// status in the order archive V3, content, signature.
		LinkedList contentTsBlocks = new LinkedList();
		LinkedList archiveTsV3Blocks = new LinkedList();
		LinkedList signatureTsBlocks = new LinkedList();
		boolean evidenceVerified = false;
		Vector report = new Vector();
		Vector paragraphMessages = new Vector();
		String decodeFailedMsg = null;
		OcspResponse ocspResponse = null;
		// Tri-state: null means no byte comparison was made, so no tamper message is written and
		// the result ignores it.
		Boolean tampered = null;
		// These two flags override the final status code to 6030 and 6051 after the switch.
		boolean seriousMissingCaCondition = false;
		boolean seriousNoQCCondition = false;
		// Stays null when there is no signer certificate, so the returned certificate type is then
		// null too.
		ChainResult chResult = null;
		
		try {
			Date min_archive_time = null;
			// A null array and an empty array both count as zero records and skip the whole
			// evidence stage.
			int evidenceRecordCount = null == evidenceRecords ? 0 : evidenceRecords.length;
			if (evidenceRecordCount > 0) {
				boolean severalEvidenceRecords = evidenceRecordCount > 1;
				Log.info("Utilizing " + (severalEvidenceRecords ? ("" + evidenceRecordCount) : "an")
					+ " evidence record" + (severalEvidenceRecords ? "s" : "") 
					+ " for signature verification.");

				// Created only when records exist; a non-null evidenceRecordMsgs later adds a separator
				// and these messages to the report.
				evidenceRecordMsgs = new Vector();
				evidenceRecordMsgs.add(new VerificationMessage(2008));
				try {
					EvidenceRecord[] records = new EvidenceRecord[evidenceRecordCount];

					for (int i = 0; i < evidenceRecordCount; ++i) {
						records[i] = new EvidenceRecord(new ByteArrayInputStream(evidenceRecords[i]));
					}
					
					// The concatenated bytes are handed to the records only when content is null;
					// the chain validator is shared with the later stages.
					EvidenceResult[] evidenceResults = EvidenceRecord.validate(
						records, content, sigAttList, null, null == content ? concat : null, 
						null, null, 
						validationContext.getChainValidator(lifeTime, conn),
						attListNumber, evidenceRecordMsgs);

					// A null result array means the records as a whole cannot cover the signature;
					// message 6028 is added and evidenceVerified stays false.
					if (null == evidenceResults) {
						Log.warn("Evidence record"
							+ (severalEvidenceRecords ? "s are" : " is")
							+ " not sufficient for signature validation.");
						evidenceRecordMsgs.add(new VerificationMessage(6028));
					} else {
						// Starts at the current time and is lowered to the earliest valid archive
						// time; e.g. valid records at T1 < T2 give T1. The result array is read
						// with the record count, so it must be at least that long.
						min_archive_time = new Date();
						boolean atLeastOneSuccess = false;

						for (int i = 0; i < evidenceRecordCount; ++i) {
							EvidenceResult evidenceResult = evidenceResults[i];
							if (evidenceResult.isValid()) {
								Date archiveTime = evidenceResult.getArchiveTime();
								if (null != archiveTime) {
									// Only a time strictly earlier than the running minimum sets
									// atLeastOneSuccess, so a valid record whose archive time is
									// null or not before now is not counted.
									if (archiveTime.before(min_archive_time)) {
										min_archive_time = archiveTime;
										atLeastOneSuccess = true;
									}
								}
							} else {
								Log.warn("Evidence record could not be validated and will be ignored: " + evidenceResult.getErrorMessage());
								evidenceRecordMsgs.add(new VerificationMessage(6028));
							}
						}

						if (atLeastOneSuccess) {
							// Chooses message 4009 when there is neither content nor a container,
							// otherwise 4005, both carrying the earliest archive time.
							boolean noSignature = null == content && null == sigContent;
							Log.info("Evidence record "
								+ (severalEvidenceRecords ? "s" : "")
								+ " validate signature. Setting the"
								+ " algorithm validity check date for the signature"
								+ " to the date of the first archive timestamp: "
								+ min_archive_time);
							evidenceRecordMsgs.add(new VerificationMessage(
								noSignature ? 4009 : 4005, min_archive_time));
							evidenceVerified = true;
						}
					}
				} catch (Exception exception) {
					Log.exception(exception);
					Log.warn("Evidence record(s) could not be validated"
						+ " and will be ignored: " + exception.getMessage());
					evidenceRecordMsgs.add(new VerificationMessage(6028));
				}
			}
			Boolean signatureValid = null;
			boolean cryptoFailed = false;
			byte[] detachedContent = null;
			// Defaults to the caller's date; later overwritten by the container's signing time or
			// by a valid time stamp.
			Date implied_sig_time = sigDate;
			// The three sniffers are tested in this order below, so content matching more than one
			// is treated by the first that matches.
			boolean isPDF = null == content ? false : StringEncoding.isPdf(content);
			boolean isPKCS7 = null == content ? false : StringEncoding.isPkcs7(content);
			boolean isXML = null == content ? false : StringEncoding.isXml(content, null);
			boolean noSignatureContainer = false;
    		String cryptoErrorMsg = "";
			SignerCertificate primary_certificate = null;

			// With neither content nor evidence records, the first external certificate is taken
			// as the signer and the digest is treated as valid; externalSignerCerts must then be null
			// or non-empty.
			if (null == content && null == evidenceRecords) {
				primary_certificate = null == externalSignerCerts ? null : externalSignerCerts[0];
				signatureValid = true;
			} else {
				// For PDF and PKCS#7 the caller's concat is compared to the whole content; any
				// difference marks the document tampered.
				if (isPDF) {
					if (null == sigContent) {
						sigContent = new PdfSignature(content);
					}

					if (concat != null) {
						tampered = !ByteUtil.areEqual(concat, content);
					}
				} else if (isPKCS7) {
					if (null == sigContent) {
						sigContent = new Pkcs7Signature(content);
					}

					// A caller-supplied container must be a Pkcs7Signature here, as it is cast
					// without a check; a failed cast ends in the outer catch with result -2.
					if (!((Pkcs7Signature) sigContent).isWellFormed()) {
						suffixMsg = new VerificationMessage(5011);
					}

					if (concat != null) {
						tampered = !ByteUtil.areEqual(concat, content);
					}
				} else if (isXML) {
					if (null == sigContent) {
						// XML content is parsed first and the container is built from the DOM
						// using the caller's import format.
						org.w3c.dom.Document xmlDocument = XmlReader.parse(content);

						sigContent = new XadesSignature(xmlDocument, signatureImportFormat);
					}
				} else {
					if (null == sigContent) {
						sigContent = null == content ? null : new DetachedSignature(content);
					}

					// For detached signatures concat is the signed data; it is later measured,
					// verified and hashed in place of content.
					detachedContent = concat;
				}

				if (null != sigContent) {
					// Message 2000 heads the container section; addMessages later replaces it with
					// 2013.
					prefixMessages.add(new VerificationMessage(2000));
					if (null != fieldName) {
						prefixMessages.add(new VerificationMessage(1006, fieldName));
					}

					String info = sigContent.getSignatureInfo(sigAttList);
					if (null != info) {
						prefixMessages.add(new VerificationMessage(1014, info));
					}

					info = sigContent.getSignatureDetails(sigAttList);
					if (null != info) {
						prefixMessages.add(new VerificationMessage(1019, info));
					}
				}

				if (null != requiredSignerHash) {
					prefixMessages.add(new VerificationMessage(1005, requiredSignerHash));
				}

				noSignatureContainer = null == sigContent;

				if (!noSignatureContainer) {
					// The container's signing time wins; without one the caller's date is used and
					// the message carries value code 5002 instead of a date.
					implied_sig_time = sigContent.getSigningTime(sigAttList);
					if (null == implied_sig_time) {
						implied_sig_time = sigDate;
						prefixMessages.add(new VerificationMessage(1001, 5002));
					} else {
						prefixMessages.add(new VerificationMessage(1001, implied_sig_time));
					}

					if (sigContent.hasAdditionalInfo(sigAttList)) {
						prefixMessages.add(new VerificationMessage(1025, sigContent.getAdditionalInfo(sigAttList)));
					}

					String info = sigContent.getAttributeText(sigAttList);
					if (null != info) {
						prefixMessages.add(new VerificationMessage(1026, info));
					}

					info = sigContent.getAttributeDetail(sigAttList);
					if (null != info) {
						prefixMessages.add(new VerificationMessage(1027, info));
					}
				}
				
				// Records the verification time itself, not the signing time.
				prefixMessages.add(new VerificationMessage(1007, new Date()));
				
				
				// External certificates are added before the signer is looked up, so one of them
				// can become the signer certificate; without a container they are only logged.
				if (null != externalSignerCerts) {
					for (int i = 0; i < externalSignerCerts.length; ++i) {
						if (sigContent == null) {
							Log.warn("External signer's certificate ignored as no signature was provided.");
						} else {
							sigContent.addSignerCertificate(externalSignerCerts[i]);
						}
					}
				}

				if (sigContent != null) {
					primary_certificate = sigContent.getSignerCertificate(sigAttList);
				}
			}
			
			if (null != sigContent) {
				// Archive V3 time stamps are checked only when concat is present, since their
				// imprint is computed over it.
				TimeStampToken[] archiveTimeStampsV3 = sigContent.getArchiveTimeStampsV3(sigAttList);
				
				if (null != archiveTimeStampsV3) {
					for (int i = 0; i < archiveTimeStampsV3.length; ++i) {
						TimeStampToken ts_token = archiveTimeStampsV3[i];
						Vector embeddedArchiveTSMessages = new Vector();
						archiveTsV3Blocks.add(embeddedArchiveTSMessages);
					
						if (null != concat) {
							boolean archiveTSOK;
						
							// A failed hash-index check for stamp i skips validation of that stamp
							// and marks it invalid with message 6044.
							if (!sigContent.isAtsHashIndexValid(sigAttList, i)) {
								archiveTSOK = false;
							
								Log.warn(
									"The archive time stamp V3 is not valid since its ATSHashIndexV3"
										+ " is not valid. That means a part of the signature"
										+ " that was present when the archive time stamp was applied"
										+ " has been removed since that time.");
							
								embeddedArchiveTSMessages.add(new VerificationMessage(6044));
							} else {
								TimeStampValidator ts_validator = new TimeStampValidator(ts_token);
								byte[] target_dgst_value = null;
								byte[] ts_message_imprint = sigContent.getArchiveTimeStampImprint(i, concat, sigAttList);

								Vector extraMessages = new Vector();
								// The imprint computed from concat is matched with no target
								// digest; the shared messages and paragraph vectors collect
								// validator text.
								archiveTSOK = ts_validator.validate(
									target_dgst_value, ts_message_imprint, new Date(),
									validationContext.getChainValidator(lifeTime, conn),
									messages, paragraphMessages, extraMessages,
									embeddedArchiveTSMessages, 60L, noSignatureContainer, requireBeforeExp);
							}
						
							// Inserting at index 0 three times in reverse leaves the block ordered
							// 2018, then 4010 or 6045, then separator 14, then the detail
							// messages.
							embeddedArchiveTSMessages.insertElementAt(new VerificationMessage(14), 0);
							embeddedArchiveTSMessages.insertElementAt(
								new VerificationMessage(archiveTSOK ? 4010 : 6045), 0);
							embeddedArchiveTSMessages.insertElementAt(new VerificationMessage(2018), 0);
						} else {
							Log.warn("Cannot validate the archive time stamp V3 since"
								+ " the signed content is not available.");

							embeddedArchiveTSMessages.add(new VerificationMessage(5010));
						}
					}
				}
			}
			
			// Collects the container's content time stamps and then the caller's external stamp,
			// so the external one is validated last.
			LinkedList content_ts_validators = new LinkedList();
			
			if (null != sigContent) {
				TimeStampToken[] contentTimeStamps = sigContent.getContentTimeStamps(sigAttList);
				if (null != contentTimeStamps) {
					for (int i = 0; i < contentTimeStamps.length; ++i) {
						content_ts_validators.add(new TimeStampValidator(contentTimeStamps[i]));
					}
				}
			}
			
			if (null != timestamp) {
				content_ts_validators.add(new TimeStampValidator(new ByteArrayInputStream(timestamp)));
			}
			
			while (!content_ts_validators.isEmpty()) {
				TimeStampValidator ts_validator = (TimeStampValidator) content_ts_validators.removeFirst();
				Vector vec_ts_messages = new Vector();
				contentTsBlocks.add(vec_ts_messages);
				// A fixed digest is used only when there is no concat; with concat the stamp is
				// checked against the data itself.
				byte[] contentDigest = null == concat ? fixedDigest : null;
				byte[] ts_message_imprint = concat;
				// Embedded content replaces concat as the data the stamp should cover.
				if (sigContent != null && sigContent.hasEmbeddedContent()) {
					ts_message_imprint = sigContent.getTimeStampedContent(sigAttList);
				}
			
				// without content or digest, the digest is computed from the digest state
				if (null == concat && null == contentDigest && null != fixedDigestState) {
					contentDigest = fixedDigestState.getDigest();
			
					if (null == contentDigest) {
						AlgorithmIdentifier hashAlgorithm = ts_validator.getHashAlgorithm();
			
						if (null == hashAlgorithm) {
							throw new ValidationException("Content time stamp has no algorithm identifier.");
						}
			
						// The stamp's hash algorithm OID selects the MessageDigest; the computed
						// digest is stored in the digest state, so later iterations read it back
						// from getDigest instead of hashing again.
						MessageDigest hash_digest = MessageDigest.getInstance(hashAlgorithm.getAlgorithm().toOidString());
						hash_digest.update(fixedDigestState.getData());
						contentDigest = hash_digest.digest();
						fixedDigestState.setDigest(contentDigest);
					}
				}
				Vector extraMessages = new Vector();
				boolean timestampOk = ts_validator.validate(
					ts_message_imprint, contentDigest, new Date(),
					validationContext.getChainValidator(lifeTime, conn),
					messages, paragraphMessages, extraMessages,
					vec_ts_messages, 60L, noSignatureContainer, requireBeforeExp);
			
				// Without a container the stamp's signer becomes the signer certificate; with
				// several stamps the last one processed wins.
				if (null == sigContent) {
					primary_certificate = ts_validator.getSignerCertificate();
				}
			
				// Only a valid stamp supplies the implied signing time when there is no container.
				if (timestampOk && null == sigContent) {
					implied_sig_time = ts_validator.getTime();
				}

				// Without a container an invalid time stamp makes the result 14.
				if (!timestampOk && null == sigContent) {
					signatureValid = false;
				}
			
				// Same reverse insertion as for archive stamps: 2019, then 4008 or 6041, then 14,
				// then the details.
				vec_ts_messages.insertElementAt(new VerificationMessage(14), 0);
				vec_ts_messages.insertElementAt(new VerificationMessage(timestampOk ? 4008 : 6041), 0);
				vec_ts_messages.insertElementAt(new VerificationMessage(2019), 0);
			}						
				
			// Two parallel lists pair each validator with its imprint; the loop is driven by the
			// imprint list and removes one from each per pass.
			LinkedList signature_ts_validators = new LinkedList();
			
			if (null != sigContent) {
				LinkedList embedded_ts_message_imprints = new LinkedList();
				TimeStampToken[] signatureTimeStamps = sigContent.getSignatureTimeStamps(sigAttList);
				if (null != signatureTimeStamps) {
					for (int i = 0; i < signatureTimeStamps.length; ++i) {
						signature_ts_validators.add(new TimeStampValidator(signatureTimeStamps[i]));
						// Every signature time stamp is matched against the same time-stamped
						// signature data of the chosen signature.
						embedded_ts_message_imprints.add(sigContent.getTimeStampedSignatureData(sigAttList));
					}
				}
				if (null != archiveTimestamp) {
					signature_ts_validators.add(new TimeStampValidator(new ByteArrayInputStream(archiveTimestamp)));
					// The caller's archive stamp is paired with the raw content and is considered
					// only when a container exists.
					embedded_ts_message_imprints.add(content);
				}
				
				while (!embedded_ts_message_imprints.isEmpty()) {
					TimeStampValidator ts_validator = (TimeStampValidator) signature_ts_validators.removeFirst();
					byte[] ts_message_imprint = (byte[]) embedded_ts_message_imprints.removeFirst();
					Vector messages_from_ts = new Vector();
					signatureTsBlocks.add(messages_from_ts);
					byte[] target_dgst_value = null;
					Vector extraMessages = new Vector();
					boolean timestampOk = ts_validator.validate(
						ts_message_imprint, target_dgst_value, new Date(),
						validationContext.getChainValidator(lifeTime, conn),
						messages, paragraphMessages, extraMessages,
						messages_from_ts, 60L, noSignatureContainer, requireBeforeExp);
										
					// Each valid signature stamp overwrites implied_sig_time, so the last valid
					// one sets the date used for chain and revocation checks.
					if (timestampOk) {
						implied_sig_time = ts_validator.getTime();
					}
					
					messages_from_ts.insertElementAt(new VerificationMessage(14), 0);
					messages_from_ts.insertElementAt(new VerificationMessage(
						timestampOk ? 4002 : 6020), 0);
					messages_from_ts.insertElementAt(new VerificationMessage(2001), 0);
				}
			}
			
			// Everything up to the result mapping needs a signer certificate; without one the
			// result is 11 when evidence was verified and 12 otherwise.
			if (null != primary_certificate) {
				Vector chainText = new Vector();
				Vector warnings = new Vector();
				Vector messages_from_cert_chain_check = new Vector();
			
				// The signer chain is validated at the implied signing time; chainText, warnings
				// and the chain report are merged into the outputs later.
				chResult = 
					validateSignerChain(
						primary_certificate, sigContent, sigAttList, validationContext, requireValidCa,
						requireQc, resignAuxSignature, addNonQualMsg, suppressMissingCaCondition, 
						suppressNoQCCondition, implied_sig_time, lifeTime, chainText, warnings, 
						messages_from_cert_chain_check, conn);
			
				// chain status -1: validate once more without the given qualification flag
				if (chResult.getChainStatus() == -1 && validationContext.isRevalidationEnabled()
						&& validationContext.isRevalidationPossible()) {
					chResult = 
						validateSignerChain(
							primary_certificate, sigContent, sigAttList, validationContext, requireValidCa,
							requireQc, resignAuxSignature, suppressMissingCaCondition, 
							suppressNoQCCondition, implied_sig_time, lifeTime, chainText, warnings, 
							messages_from_cert_chain_check, conn);
				}
			
				// Digest verification, the hex digest block and the qualification block run only
				// when content was given.
				if (null != content) {
					if (chResult.isCertChainFoundInSig()) {
						// A chain found inside the signature clears requireBeforeExp for the rest
						// of this call, which disables the OCSP check below.
						requireBeforeExp = false;
					}
			
					// Uses a non-short-circuit and, so both sides are evaluated; the check needs
					// requireBeforeExp and either a qualified certificate or the signature-only
					// OCSP flag.
					boolean ocsp_check = requireBeforeExp
						& (primary_certificate.isQualified() || chResult.isOnlyOcspRespFromSigUsed());
					// When the OCSP check is off, a negation text is inserted into both logged
					// sentences.
					String negation = ocsp_check ? "" : (MessageResources.getText(10270006) + " ");
					Log.info(MessageResources.getText(13000086) + negation
						+ MessageResources.getText(13000087) + negation
						+ MessageResources.getText(13000088));
					
					try {
						MessageDigest hash_digest = null;

						try {
							// A failure here only loses message 1015; verification still runs.
							hash_digest = sigContent.getSigningAlgorithm(sigAttList);
						} catch (Exception e) {
							Log.warn("unable to get signing algorithm: " + e.getMessage());
						}
						
						// Message 32 gets a value code per format, with 31 for other embedded
						// content and 30 for other detached content.
						if (sigContent.hasEmbeddedContent()) {
							if (isPDF) {
								prefixMessages.add(new VerificationMessage(32, 34));
							} else if (isPKCS7) {
								prefixMessages.add(new VerificationMessage(32, 37));
							} else if (isXML) {
								prefixMessages.add(new VerificationMessage(32, 36));
							} else {
								prefixMessages.add(new VerificationMessage(32, 31));
							}

							byte[] signedContent = sigContent.getEmbeddedContent();
							prefixMessages.add(new VerificationMessage(
								1008, Integer.toString(null == signedContent ? -1 : signedContent.length)));
							if (hash_digest != null) {
								prefixMessages.add(new VerificationMessage(1015, hash_digest.getAlgorithm()));	
							}

							boolean sigVer = sigContent.verify(
								sigAttList, min_archive_time,
								validationContext.getChainValidator(lifeTime, conn), ocsp_check, false, prefixMessages);
							
							// Only an unset verdict takes the verification outcome; a value fixed
							// earlier, e.g. false from a failed stamp, is kept.
							if (null == signatureValid) {
								signatureValid = sigVer;
							}
						} else {
							if (isPDF) {
								prefixMessages.add(new VerificationMessage(32, 34));
							} else if (isPKCS7) {
								prefixMessages.add(new VerificationMessage(32, 37));
							} else if (isXML) {
								prefixMessages.add(new VerificationMessage(32, 36));
							} else {
								prefixMessages.add(new VerificationMessage(32, 30));
							}

							if (null != detachedContent) {
								prefixMessages.add(new VerificationMessage(1008, Integer.toString(detachedContent.length)));
							}

							if (hash_digest != null) {
								prefixMessages.add(new VerificationMessage(1015, hash_digest.getAlgorithm()));
							}

							// The non-embedded path requires the container to be a
							// DetachedSignature and passes the detached bytes, the digest state
							// and the fixed digest.
							boolean sigVer = ((DetachedSignature) sigContent).verifyDetached(
								sigAttList, detachedContent, fixedDigestState,
								fixedDigest, null, min_archive_time, ocsp_check, prefixMessages);

							if (null == signatureValid) {
								signatureValid = sigVer;
							}
						}
					} catch (CryptoException cipherException) {
						signatureValid = false;
						cryptoFailed = true;
						cryptoErrorMsg = cipherException.getMessage();
					}
					
					try {
						// A SHA-256 over the document bytes (the detached data for the generic
						// case) goes to message 1050, the signature bytes as hex to 1051.
						MessageDigest documentDigest = MessageDigest.getInstance("SHA-256");
						byte[] signatureBytes;

						if (isPDF) {
							signatureBytes = ((PdfSignature) sigContent).getSignatureBytes(sigAttList);
							if (content != null) {
								documentDigest.update(content);
							}
						} else if (isXML) {
							signatureBytes = ((XadesSignature) sigContent).getSignatureBytes(sigAttList);
							if (content != null) {
								documentDigest.update(content);
							}
						} else if (isPKCS7) {
							signatureBytes = ((Pkcs7Signature) sigContent).getSignatureBytes(sigAttList);
							if (content != null) {
								documentDigest.update(content);
							}
						} else {
							signatureBytes = ((DetachedSignature) sigContent).getSignerInfo(sigAttList).getEncoded();
							if (detachedContent != null) {
								documentDigest.update(detachedContent);
							}
						}
							
						byte[] digest = documentDigest.digest();

						prefixMessages.add(new VerificationMessage(1051, HexUtil.toHex(signatureBytes)));
						prefixMessages.add(new VerificationMessage(1050, HexUtil.toHex(digest)));

					} catch (ParseException exception) {
						Log.exception(exception);
						signatureValid = false;
					}
					
					if (qcResult != null) {
						// A null qualification flag counts as not qualified.
						boolean sliQF = qcResult.isQualified() != null && qcResult.isQualified();
						// Key storage in a qualified device counts only for qualified
						// certificates; e.g. qualified seal in a device gives 1053, qualified seal
						// outside 1054, unqualified personal 1057.
						boolean sliRunInSSECD = sliQF && qcResult.isPrivKeyInQualifiedSignatureCreationDevice();
						boolean sliSeal = qcResult.isSeal();
						
						VerificationMessage ver_msg_qcStatus;
						if (sliRunInSSECD) {
							if (sliSeal) {
								ver_msg_qcStatus = new VerificationMessage(1053);
							} else {
								ver_msg_qcStatus = new VerificationMessage(1052);
							}
						} else {
							if (sliQF) {
								if (sliSeal) {
									ver_msg_qcStatus = new VerificationMessage(1054);
								} else {
									ver_msg_qcStatus = new VerificationMessage(1055);
								}
							} else {
								if (sliSeal) {
									ver_msg_qcStatus = new VerificationMessage(1056);
								} else {
									ver_msg_qcStatus = new VerificationMessage(1057);
								}
							}
						}
						ver_msg_qcStatus.setColor("c8fdcd");
						appendMsgs.add(ver_msg_qcStatus);							
						
						// Exactly one of 1063 and 1064 is added, each with its own colour,
						// depending on the visible-content flag.
						if (!qcResult.isVisibleContentChanged()) {
							VerificationMessage ver_msg_visContentChangedFlag = new VerificationMessage(1063);
							ver_msg_visContentChangedFlag.setColor("c8fdcd");
							appendMsgs.add(ver_msg_visContentChangedFlag);							
						} else {
							VerificationMessage ver_msg_visContentChangedFlag = new VerificationMessage(1064);
							ver_msg_visContentChangedFlag.setColor("dce455");
							appendMsgs.add(ver_msg_visContentChangedFlag);
						}							
						
						if (qcResult.isEidasTrustedListUsed()) {
							VerificationMessage ver_msg_eidasTrustedListUsed = new VerificationMessage(1058);
							ver_msg_eidasTrustedListUsed.setColor("c8fdcd");
							appendMsgs.add(ver_msg_eidasTrustedListUsed);							
						} else {
							VerificationMessage ver_msg_eidasTrustedListUsed = new VerificationMessage(1059);
							ver_msg_eidasTrustedListUsed.setColor("dce455");
							appendMsgs.add(ver_msg_eidasTrustedListUsed);
						}							
						
						if (qcResult.isOcspRespFromSigUsed()) {
							VerificationMessage ver_msg_onlyOcspRespFromSig = new VerificationMessage(1060);
							ver_msg_onlyOcspRespFromSig.setColor("c8fdcd");
							appendMsgs.add(ver_msg_onlyOcspRespFromSig);							
						}
						
						if (qcResult.isCertChainFoundInSig()) {
							VerificationMessage ver_msg_onlyCertChainFoundInSig = new VerificationMessage(1061);
							ver_msg_onlyCertChainFoundInSig.setColor("c8fdcd");
							appendMsgs.add(ver_msg_onlyCertChainFoundInSig);							
						}
						
						// 1062 is added only when both the signature-only OCSP flag and the
						// chain-in-signature flag hold.
						if (qcResult.isOcspRespFromSigUsed() && qcResult.isCertChainFoundInSig()) {
							VerificationMessage ver_msg_fullyInvocable = new VerificationMessage(1062);
							ver_msg_fullyInvocable.setColor("c8fdcd");
							appendMsgs.add(ver_msg_fullyInvocable);
						}
					}
				}
				
				// An unset verdict counts as a failed signature.
				boolean signatureOk = signatureValid == null ? false : signatureValid;
				String verdict = signatureOk ? MessageResources.getText(90000076) : MessageResources.getText(10270002);
					
				String l2h_part_char = " ";
				
				// The summary line joins the verdict, the signer's subject name and, on failure,
				// the crypto error text (empty unless a CryptoException occurred).
				messages.add(
					verdict + MessageResources.getText(10050010) + 
					primary_certificate.getCertificateInfo().getSubjectName() + MessageResources.getText(10050011) + 
					(signatureOk ? "" : (" " + cryptoErrorMsg)));
			
				if (null != content) {
					if (sigContent instanceof DetachedSignature) {
						paragraphMessages.add(((DetachedSignature) sigContent).describe("", false, false));
					} else {
						paragraphMessages.add(sigContent.toString());
					}
			
					try {
						// A structural error invalidates the signature even after the digest
						// checked out, adding both a text line and message 6040.
						sigContent.validateStructure();
					} catch (Exception exception) {
						signatureValid = false;
						messages.add(
							MessageResources.getText(60006040) + 
							l2h_part_char + exception.getMessage());

						prefixMessages.add(new VerificationMessage(
							6040, exception.getMessage()));
					}
			
					// Embedded content is compared with the detached bytes for every format except
					// PDF.
					if (sigContent.hasEmbeddedContent() && detachedContent != null && !isPDF) {
						tampered = !ByteUtil.areEqual(detachedContent, sigContent.getEmbeddedContent());
					}
			
					// With a comparison made, a tampered document invalidates the signature and
					// adds 6021, an intact one 35.
					if (null != tampered) {
			
						if (tampered) {
							signatureValid = false;
						}
			
						messages.add(MessageResources.getText(10270005) + l2h_part_char
							+ (tampered ? MessageResources.getText(10270006) : "") + l2h_part_char
							+ MessageResources.getText(10270007)); 
						
						prefixMessages.add(new VerificationMessage(
							tampered ? 6021 : 35));
						// concat is non-null here, since every assignment of tampered compares
						// concat or detachedContent, which holds concat.
						paragraphMessages.add(
							"Signed document of " + concat.length + " bytes length.");
					}
				}				
			
				if (sigContent != null && isPDF) {
					// Copies selected PDF signature dictionary entries into the report; SubFilter
					// is decoded as UTF-8, the others as ISO-8859-1.
					PdfDictionary pdf_dict = ((PdfSignature) sigContent).getSignatureDictionary(sigAttList);
			
					if (pdf_dict.containsKey("SubFilter")) {
						prefixMessages.add(new VerificationMessage(1024,
							pdf_dict.getString("SubFilter", "UTF-8")));
					}
					if (pdf_dict.containsKey("Name")) {
						prefixMessages.add(new VerificationMessage(1020,
							pdf_dict.getString("Name", "ISO-8859-1")));
					}
					if (pdf_dict.containsKey("Reason")) {
						prefixMessages.add(new VerificationMessage(1022,
							pdf_dict.getString("Reason", "ISO-8859-1")));
					}
					if (pdf_dict.containsKey("Notarization")) {
						prefixMessages.add(new VerificationMessage(1023,
							pdf_dict.getString("Notarization", "ISO-8859-1")));
					}
					if (pdf_dict.containsKey("ContactInfo")) {
						prefixMessages.add(new VerificationMessage(1021,
							pdf_dict.getString("ContactInfo", "ISO-8859-1")));
					}
					if (pdf_dict.containsKey("Location")) {
						prefixMessages.add(new VerificationMessage(1028,
							pdf_dict.getString("Location", "ISO-8859-1")));
					}
				}
			
				// Starts true only for chain status 1 with suitable key usage; each failed
				// attribute certificate or revocation below can clear it, but nothing sets it
				// again.
				boolean keyUsageforSignatureOk = 
					chResult.getChainStatus() == 1 && chResult.isKeyUsageOk();
			
				messages.addAll(chainText);
				paragraphMessages.addAll(warnings);
				report.addAll(messages_from_cert_chain_check);
				boolean attrCertRevoked = false;
			
				if (null != sigContent) {
					// Each attribute certificate gets a 2003 heading, a chain validation and then
					// its revocation messages.
					Enumeration sigAttributes = sigContent.getAttributeCertificates(primary_certificate, sigAttList);
			
					while (null != sigAttributes && sigAttributes.hasMoreElements()) {
						report.add(new VerificationMessage(2003));
						AttrCertificate sigAttribute = (AttrCertificate) sigAttributes.nextElement();
						
						Vector signedAttCaCerts = new Vector();
			
						int sigAttResult = validationContext.getChainValidator(lifeTime, conn)
							.validateAttributeCertificate(sigAttribute, implied_sig_time, messages, paragraphMessages, 
								signedAttCaCerts, report, requireValidCa, requireQc, resignAuxSignature, 
								suppressMissingCaCondition);
			
						// Any attribute certificate not validated with status 1 rules out the
						// valid result 1.
						if (sigAttResult != 1) {
							keyUsageforSignatureOk = false;
						}
			
						// Remembers the report position so this certificate's revocation messages
						// are inserted right after its own validation messages.
						int locMsgCnt = report.size();
						Vector checked_cert_appendMsgs = new Vector();
						boolean validityOfSigAttSpecified = false;
						if (null != ocspClient || null != acc) {
							if (signedAttCaCerts.isEmpty()) {
								Log.warn("No CA cert is known for the attribute certificate"
									+ " -> no OCSP request possible");
							} else {
								// Checks each certificate against the next one as issuer; the last
								// one is never checked, so a single-element list checks nothing.
								for (int i = 0; i < signedAttCaCerts.size() - 1; ++i) {
									byte[] ocspResponseBytes = null;
									CertificateBase certToCheck = (CertificateBase) signedAttCaCerts.get(i);
									SignerCertificate issuingCaCert = (SignerCertificate) signedAttCaCerts.get(i + 1);
									byte[] encoded_signer_cert = certToCheck.getEncoded();
									Date revocationReferenceDate = null;
									// The first certificate is checked at the signing time, each
									// further one at its issuer's validity date.
									if (i > 0) {
										revocationReferenceDate = issuingCaCert.getValidityDate();
									} else {
										revocationReferenceDate = implied_sig_time;
									}
									Log.info(
										"Revocation in the attribute certificate chain"
											+ " will be checked for the date: "
											+ revocationReferenceDate);
			
									if (null != ocspClient) {
										
										// An online response is tried first; the container's
										// embedded response is used only when that yields none.
										ocspResponseBytes = ocspClient.getOcspResponse(encoded_signer_cert);
									}
			
									if (null == ocspResponseBytes) {
										ocspResponseBytes = sigContent.getEmbeddedOcspResponse(encoded_signer_cert, sigAttList);
									}
			
									AttributeCertStatus attributeCertStatus = null;
			
									if (null != acc) {
										// The checker is queried whenever present, but its status
										// is used only when no OCSP response was found.
										attributeCertStatus = acc.check(encoded_signer_cert);
									}
			
									Vector checked_cert_appendMsgs_snippet = new Vector();
									if (null != ocspResponseBytes) {
										checked_cert_appendMsgs_snippet.add(new VerificationMessage(2016));
										validityOfSigAttSpecified = true;
			
										RevocationChecker revocationChecker = 
											validationContext.getRevocationChecker(conn);
										
										OcspResponse response = 
												new OcspResponse(ocspResponseBytes);
								
										response.setReferenceDate(revocationReferenceDate);
										response.setMessages(checked_cert_appendMsgs_snippet);
										byte[] responderCert = null;
										try {
											revocationChecker.checkOcspResponse(
												certToCheck, issuingCaCert, response.getResponderCertificate(), response, 
												validationContext.getChainValidator(lifeTime, conn), 
												responderCert, checkOCSPOnline);
										} catch (Exception exception) {
											// A REVOKED error marks the attribute certificate
											// revoked; any other failure counts as revoked only
											// when checkRevocation is set.
											if (exception instanceof ValidationException	&& ((ValidationException) exception).getErrorCode() == ValidationException.REVOKED) {
			
												Log.warn("Attribute certificate is not valid: "
													+ exception.getMessage());
												attrCertRevoked = true;
											} else {
												Log.warn("The OCSP response for an attribute certificate"
													+ " cannot be evaluated: " + exception.getMessage());
			
												Log.exception(exception);
												// attrCertRevoked is shared across all attribute
												// certificates and is never reset, so one revocation
												// affects the final result.
												attrCertRevoked |= checkRevocation;
											}
										}
										Vector dbg_msgs = response.getDebugMessages();
										if (null != dbg_msgs) {
											messages.addAll(dbg_msgs);
										}
									} else if (null != attributeCertStatus) {
										// A revocation date of any value counts as revoked and
										// selects message 6026 instead of 4004.
										boolean revoked = attributeCertStatus.getRevocationDate() != null;
			
										attrCertRevoked |= revoked;
										checked_cert_appendMsgs_snippet.add(new VerificationMessage(2017));
										
										checked_cert_appendMsgs_snippet.add(new VerificationMessage(
											revoked ? 6026 : 4004,
											attributeCertStatus.getStatus()));
			
										validityOfSigAttSpecified = true;
									}
			
									checked_cert_appendMsgs.addAll(checked_cert_appendMsgs_snippet);

									// attrCertRevoked accumulates, so a revocation in one
									// certificate keeps clearing the key-usage flag for every
									// later one.
									keyUsageforSignatureOk &= !attrCertRevoked;
								}
							}
						}
			
						// Without any revocation source, headings 2016 and 5006 record that no
						// status is known.
						if (!validityOfSigAttSpecified) {
							checked_cert_appendMsgs.add(new VerificationMessage(2016));
							checked_cert_appendMsgs.add(new VerificationMessage(5006));
						}
						
						// Inserted at the remembered position, not appended.
						report.addAll(locMsgCnt, checked_cert_appendMsgs);
					}
				}
			
				// Revocation of the signer chain follows the same pattern, with results kept in
				// bCARevoked and the report position remembered as above.
				int locMsgCnt = report.size();
				Vector checked_cert_appendMsgs = new Vector();
				boolean signingCertValiditySpecified = false;
				boolean bCARevoked = false;
				if (null != ocspClient || null != acc) {
					// The chain list comes from validateSignerChain, where element i+1 is the
					// issuer of element i.
					CertificateBase[] cert_list = chResult.getCertificateChain();
					if (cert_list == null) {
						Log.warn("No CA cert is known for the certificate -> no OCSP request possible");
					} else {
						// Pairs each certificate with the next one; the last element is not
						// checked, and a single-certificate list checks nothing.
						for (int i = 0; i < cert_list.length - 1; i++) {
							byte[] ocspResponseBytes = null;
							CertificateBase certToCheck = cert_list[i];
							SignerCertificate issuingCaCert = (SignerCertificate) cert_list[i + 1];
							byte[] encoded_signature_cert = certToCheck.getEncoded();
			
							if (null != ocspClient) {
								ocspResponseBytes = ocspClient.getOcspResponse(encoded_signature_cert);
							}
			
							// The embedded response is looked up only when a container exists.
							if (null == ocspResponseBytes && null != sigContent) {
								ocspResponseBytes = sigContent.getEmbeddedOcspResponse(encoded_signature_cert, sigAttList);
							}
			
							AttributeCertStatus attributeCertStatus = null;
			
							if (null != acc) {
								attributeCertStatus = acc.check(encoded_signature_cert);
							}
			
							Vector checked_cert_appendMsgs_snippet = new Vector();
							if (null != ocspResponseBytes) {
								// Heading 2005 marks the signer certificate, 2020 a CA
								// certificate.
								checked_cert_appendMsgs_snippet
									.add(new VerificationMessage(i == 0 ? 2005 : 2020));

								RevocationChecker revocationChecker = 
									validationContext.getRevocationChecker(conn);

								OcspResponse response = 
									new OcspResponse(ocspResponseBytes);
								// Only the signer certificate's response is returned to the caller
								// and counts as a specified status.
								if (i == 0) {
									ocspResponse = response;
									signingCertValiditySpecified = true;
								}
			
								Date revocationReferenceDate = null;
								if (i > 0) {
									revocationReferenceDate = issuingCaCert.getValidityDate();
								} else {
									revocationReferenceDate = implied_sig_time;
								}
			
								Log.info("Revocation in the signature certificate chain"
									+ " will be checked for the date: " + revocationReferenceDate);
								response.setReferenceDate(revocationReferenceDate);
								response.setMessages(checked_cert_appendMsgs_snippet);
								byte[] responderCert = null;
			
								try {
									revocationChecker.checkOcspResponse(
										certToCheck, issuingCaCert, response.getResponderCertificate(), response, 
										validationContext.getChainValidator(lifeTime, conn), 
										responderCert, checkOCSPOnline);
			
									// On success the signer's status message is the second snippet
									// entry after the heading; a response warning replaces it with
									// 5005.
									if (0 == i) {
										ocspMessage = 
											(checked_cert_appendMsgs_snippet.size() > 1) ? 
												(VerificationMessage) checked_cert_appendMsgs_snippet.get(1) : 
												null;
			
										if (response.hasWarning()) {
											ocspMessage = new VerificationMessage(5005);
										}
									}
								} catch (Exception exception) {
									// As for attribute certificates, a REVOKED error always
									// counts, other failures only when checkRevocation is set.
									if (exception instanceof ValidationException	&& ((ValidationException) exception).getErrorCode() == ValidationException.REVOKED) {
			
										Log.warn("Certificate is not valid: " + exception.getMessage());
										bCARevoked = true;
									} else {
										Log.warn("The OCSP response cannot be evaluated: "	+ exception.getMessage());

										Log.exception(exception);
										bCARevoked |= checkRevocation;
									}
			
									// After a failure the last message written for the signer
									// certificate becomes its status.
									if (0 == i) {
										ocspMessage = 
											(checked_cert_appendMsgs_snippet.size() > 0) ? 
												(VerificationMessage) checked_cert_appendMsgs_snippet
													.lastElement()
												: null;
									}
								}
								
								Vector dbg_msgs = response.getDebugMessages();
								if (null != dbg_msgs) {
									messages.addAll(dbg_msgs);
								}
							} else if (null != attributeCertStatus) {
								// As on the OCSP path, a later certificate without a revocation
								// date keeps a revocation set by an earlier one.
								boolean revoked = attributeCertStatus.getRevocationDate() != null;
								bCARevoked |= revoked;
								
								checked_cert_appendMsgs_snippet.add(new VerificationMessage(2007));
								
								VerificationMessage ver_msg_statusNonOCSP = new VerificationMessage(
									revoked ? 6026 : 4004,	attributeCertStatus.getStatus());

								checked_cert_appendMsgs_snippet.add(ver_msg_statusNonOCSP);

								// The checker's status is used as the signer's status only for
								// index 0.
								if (i == 0) {
									ocspMessage = ver_msg_statusNonOCSP;
									signingCertValiditySpecified = true;
								}
							}
			
							checked_cert_appendMsgs.addAll(checked_cert_appendMsgs_snippet);
			
							// Accumulated revocation keeps clearing the key-usage flag for every
							// further certificate.
							keyUsageforSignatureOk &= !bCARevoked;
						}
					}
				}
								
				// With no status for the signer certificate, 5006 is both added to the report and
				// kept as the status shown in the appended block.
				if (!signingCertValiditySpecified) {
					checked_cert_appendMsgs.add(new VerificationMessage(2005));
					ocspMessage = new VerificationMessage(5006);
					checked_cert_appendMsgs.add(ocspMessage);
				}
				
				report.addAll(locMsgCnt, checked_cert_appendMsgs);
			
				// Signer details are collected here and later inserted at the start of the report
				// body.
				Vector vec_SignerAttr = new Vector();
				vec_SignerAttr.add(new VerificationMessage(2004));
				
				// Message 1000 always carries the certificate description; the following entries
				// are added only when their value is non-null.
				vec_SignerAttr.add(new VerificationMessage(
					1000, primary_certificate.getCertificateInfo().getDescription(false)));
			
				if (primary_certificate.isRestricted()) {
					vec_SignerAttr.add(new VerificationMessage(5007));
				}
			
				String certDN = primary_certificate.getCertificateInfo().getSubjectDn();
				if (null != certDN) {
					vec_SignerAttr.add(new VerificationMessage(1016, certDN));
				}
			
				String cert_issuer_DN = primary_certificate.getCertificateInfo().getIssuerDn();
				if (null != cert_issuer_DN) {
					vec_SignerAttr.add(new VerificationMessage(1017, cert_issuer_DN));
				}

				String cert_serial_number = primary_certificate.getCertificateInfo().getSerialNumber();
				if (null != cert_serial_number) {
					vec_SignerAttr.add(new VerificationMessage(1030, cert_serial_number));
				}
			
				String cert_cert_policies = primary_certificate.getCertificateInfo().getCertificatePolicies();
				if (null != cert_cert_policies) {
					vec_SignerAttr.add(new VerificationMessage(1031, cert_cert_policies));
				}
			
				String cert_country = primary_certificate.getCertificateInfo().getCountry();
				if (null != cert_country) {
					vec_SignerAttr.add(new VerificationMessage(1032, cert_country));
				}
			
				String orga = primary_certificate.getCertificateInfo().getOrganization();
				if (null != orga) {
					vec_SignerAttr.add(new VerificationMessage(1033, orga));
				}
			
				String cn = primary_certificate.getCertificateInfo().getCommonName();
				if (null != cn) {
					vec_SignerAttr.add(new VerificationMessage(1034, cn));
				}

				String cert_mail = primary_certificate.getCertificateInfo().getEmail();
				if (null != cert_mail) {
					vec_SignerAttr.add(new VerificationMessage(1035, cert_mail));
				}

				SignerDetails signerDetails = primary_certificate.getSignerDetails();
				if (null != signerDetails) {
					Date attr = signerDetails.getDate();
					if (null != attr) {
						// Only the date part is shown, as day.month.year.
						SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
						
						vec_SignerAttr.add(new VerificationMessage(1036, sdf.format(attr)));
					}

					String detail = signerDetails.getName();
					if (null != detail) {
						vec_SignerAttr.add(new VerificationMessage(1037, detail));
					}

					detail = signerDetails.getTitle();
					if (null != detail) {
						vec_SignerAttr.add(new VerificationMessage(1038, detail));
					}

					detail = signerDetails.getRemark();
					if (null != detail) {
						vec_SignerAttr.add(new VerificationMessage(1039, detail));
					}
				}
			
				String signingCertTelematicAddress = primary_certificate.getTelematicAddress();
				if (null != signingCertTelematicAddress) {
					vec_SignerAttr.add(new VerificationMessage(1012, signingCertTelematicAddress));
				}
			
				String signingCertDirectoryAddress = primary_certificate.getDirectoryAddress();
				if (null != signingCertDirectoryAddress) {
					vec_SignerAttr.add(new VerificationMessage(1018, signingCertDirectoryAddress));
				}
			
				if (!chResult.isKeyUsageOk()) {
					Log.error("Certificate of the signer does not have the required"
						+ " key usage bits for signature creation.");
					vec_SignerAttr.add(new VerificationMessage(6031));
				}
			
				// With key usage intact, addNonQualMsg is overwritten by the certificate's
				// qualification; the service type text comes from key 10100000 plus the type, e.g.
				// type 3 reads 10100003, and types 0, 1, 3 or 6 also set it true.
				if (keyUsageforSignatureOk) {
					addNonQualMsg = primary_certificate.isQualified();
					if (null != chResult.getServiceType()) {
						int serv_type = chResult.getServiceType();
						String loc_stype_msg = MessageResources.getText(10100000 + serv_type);
						vec_SignerAttr.add(new VerificationMessage(1002, loc_stype_msg));
			
						if (!addNonQualMsg) {
							addNonQualMsg = serv_type == 0 || serv_type == 1 || serv_type == 3	|| serv_type == 6;
						}
					}
				}
			
				// A null flag, neither given nor computed, adds nothing; false adds 1010 and, with
				// resignAuxSignature, forces status 6030.
				if (null != addNonQualMsg && !addNonQualMsg) {
					vec_SignerAttr.add(new VerificationMessage(1010));
					if (resignAuxSignature) {
						seriousMissingCaCondition = true;
					}
				}
			
				// A missing QC statement adds 1040; with suppressMissingCaCondition it forces
				// status 6051.
				if (!primary_certificate.hasQcStatement()) {
					vec_SignerAttr.add(new VerificationMessage(1040));
					if (suppressMissingCaCondition) {
						seriousNoQCCondition = true;
					}
				}
			
				if (sigContent != null) {
					String[] sigAttrExtentions = sigContent.getAttributeExtensions(sigAttList);
					if (null != sigAttrExtentions) {
						// An empty extension array adds 5008; a null array adds nothing.
						if (sigAttrExtentions.length < 1) {
							vec_SignerAttr.add(new VerificationMessage(5008));
						}
						for (int i = 0; i < sigAttrExtentions.length; i++) {
							vec_SignerAttr.add(new VerificationMessage(5003, sigAttrExtentions[i]));
						}
					}

					report.addAll(0, vec_SignerAttr);
			
					boolean isTampered = null == tampered ? false : tampered;
					boolean dgst_verified = signatureValid == null ? false : signatureValid;
					// First match wins: a valid digest with any revocation gives 7 even when key
					// usage is fine; e.g. valid digest, no revocation, key usage ok gives 1.
					if (dgst_verified && (bCARevoked || attrCertRevoked)) {
						result = 7;
					} else if (dgst_verified && keyUsageforSignatureOk) {
						result = 1;
					} else if (dgst_verified && !addCirculationMsg) {
						result = 3;
					} else if (isTampered) {
						result = -4;
					} else if (cryptoFailed) {
						result = 10;
					} else {
						result = 2;
					}
				} else {
					// Without a container the outcome follows the external time stamp when given
					// (13 or 14), otherwise 4 or 5, or -1 when neither condition holds.
					report.addAll(0, vec_SignerAttr);
					boolean dgst_verification_result = signatureValid == null ? false : signatureValid;
					if (null != timestamp) {
						result = dgst_verification_result ? 13 : 14;
					} else {
						if (dgst_verification_result && keyUsageforSignatureOk) {
							result = 4;
						} else if (dgst_verification_result && !addCirculationMsg) {
							result = 5;
						}
					}
			
				}
			} else if (evidenceVerified) {
				result = 11;
			} else {
				result = 12;
			}
		} catch (Exception ex) {
			// SecSignerException gives -8 and its text as the decode failure message; a
			// FontParseException supplies its own code; anything else gives -2.
			Log.exception(ex);
			if (ex instanceof SecSignerException) {
				decodeFailedMsg = ex.getMessage();
				result = -8;
			} else if (ex instanceof FontParseException) {
				result = ((FontParseException) ex).getResultCode();
			} else {
				result = -2;
			}
		}
		
		// Assembles the report front to back by inserting at 0, so later inserts end up earlier:
		// 3000, 2006, the status, appended messages, the suffix block, prefix messages, the body,
		// the evidence records, then time stamp blocks and 1009.
		if (null != report) {
			// Evidence messages follow a separator at the end of the body; the prefix block is
			// then put in front of the body.
			if (null != evidenceRecordMsgs) {
				report.add(new VerificationMessage(14));
				report.addAll(evidenceRecordMsgs);
			}
			report.addAll(0, prefixMessages);
			
			if (null != suffixMsg) {
				report.insertElementAt(new VerificationMessage(14), 0);
				report.insertElementAt(suffixMsg, 0);
				report.insertElementAt(new VerificationMessage(14), 0);
			}
			
			// The signer's revocation status joins the appended block so it shows near the top.
			if (null != ocspMessage) {
				appendMsgs.add(ocspMessage);
			}
			
			if (!appendMsgs.isEmpty()) {
				report.insertElementAt(new VerificationMessage(14), 0);
				report.addAll(0, appendMsgs);
				report.insertElementAt(new VerificationMessage(14), 0);
			}
			report.insertElementAt(new VerificationMessage(2006), 0);
			
			// The switch always assigns a code: 13 to 4008, 10 and -8 to 6027, 14 to 6041, 7 to
			// 6025, 11 to 4007, 12 to 6038, 4 to 4003, 1 to 4001, and every other result, e.g. 3,
			// 5, -4 or -1, to 6022.
			int local_result = 6017;

			switch (result) {
				case 13:
					local_result = 4008;
					break;
				case 10:
					local_result = 6027;
					break;
				case 14:
					local_result = 6041;
					break;
				case 7:
					local_result = 6025;
					break;
				case 11:
					local_result = 4007;
					break;
				case -8:
					local_result = 6027;
					break;
				case 12:
					local_result = 6038;
					break;
				case 4:
					local_result = 4003;
					break;
				case 1:
					local_result = 4001;
					break;
				default:
					local_result = 6022;
			}
			
			// Overrides apply in sequence, so 6032 beats 6051, which beats 6030.
			if (seriousMissingCaCondition) {
				local_result = 6030;
			}
			if (seriousNoQCCondition) {
				local_result = 6051;
			}
			
			if (null != chResult && chResult.isFetchCaCert()) {
				local_result = 6032;
			}
			
			// Index 1 places the status right after 2006; 3000 is inserted in front later, giving
			// 3000, 2006, status.
			report.insertElementAt(new VerificationMessage(local_result), 1);
			
			// Time stamp blocks follow in the order archive V3, content, signature, then a
			// separator and 1009 close the report.
			for (Iterator it = archiveTsV3Blocks.iterator(); it.hasNext();) {
				Vector messages_from_ts = (Vector) it.next();
				report.addAll(messages_from_ts);
			}
			
			for (Iterator it = contentTsBlocks.iterator(); it.hasNext();) {
				Vector vec_ts_messages = (Vector) it.next();
				report.addAll(vec_ts_messages);
			}
			
			for (Iterator it = signatureTsBlocks.iterator(); it.hasNext();) {
				Vector messages_from_ts = (Vector) it.next();
				report.addAll(messages_from_ts);
			}
			
			report.add(new VerificationMessage(14));
			report.add(new VerificationMessage(1009));
			report.insertElementAt(new VerificationMessage(3000), 0);
		}
		
		Integer certType = (chResult == null) ? null : chResult.getServiceType();
		
		return new VerificationResult(result, messages, paragraphMessages, report, ocspResponse, certType, decodeFailedMsg);
	}

	/**
	 * Convenience overload passing a null acceptedAsTest to the chain validator.
	 */
	private static ChainResult validateSignerChain(
			SignerCertificate signerCert, SignatureContainer sigContent,
			int sigListNumber,
			ValidationContext validationContext,	boolean requireValidCa,	boolean requireQc,
			boolean resignAuxSignature, boolean suppressMissingCaCondition,
			boolean suppressNoQcCondition, Date sigDate, Long lifeTime,
			Vector<String> chainText,	Vector<String> warnings, Vector<VerificationMessage> chainReport,
			Connection conn)
			throws ValidationException, ParseException {

		return validateSignerChain(
			signerCert, sigContent, sigListNumber, validationContext, requireValidCa, requireQc, 
			resignAuxSignature, null, suppressMissingCaCondition, suppressNoQcCondition, 
			sigDate, lifeTime, chainText, warnings, chainReport, conn);

	}
	
	/**
	 * Decides key usage suitability, validates the chain at sigDate and reads service type flags
	 * from the trust store, packing them into a ChainResult.
	 */
	private static ChainResult validateSignerChain(
		SignerCertificate signerCert, SignatureContainer sigContent,
		int sigListNumber,
		ValidationContext validationContext,	boolean requireValidCa,	boolean requireQc,
		boolean resignAuxSignature, Boolean acceptedAsTest, boolean suppressMissingCaCondition,
		boolean suppressNoQcCondition, Date sigDate, Long lifeTime,
		Vector<String> chainText,	Vector<String> warnings, Vector<VerificationMessage> chainReport,
		Connection conn)
		throws ValidationException, ParseException {

		if (null != chainReport) {
			// A null chain report is allowed and simply skips the 2002 heading.
			chainReport.add(new VerificationMessage(2002));
		}
		boolean kuSigner = true;

		// fetchCaCert starts from the caller's flag and is cleared only when a single keyUsage
		// extension has nonRepudiation; e.g. flag true with digitalSignature only stays true and
		// later forces status 6032.
		boolean fetchCaCert = suppressNoQcCondition;

		CertExtension[] certificate_extensions = signerCert.getExtensions(
			new Asn1ObjectIdentifier(Asn1ObjectIdentifier.KEY_USAGE));
		
		if (certificate_extensions != null) {
			// Any count other than one, including an empty array, makes the key usage unsuitable;
			// a null array leaves it suitable.
			if (1 != certificate_extensions.length) {
				Log.error("Certificate of the signer contains several keyUsage extensions.");
				kuSigner = false;
			} else {
				KeyUsageExtension keyUsage = (KeyUsageExtension) certificate_extensions[0];
				kuSigner = keyUsage.hasDigitalSignature() || keyUsage.hasNonRepudiation();
				fetchCaCert &= !keyUsage.hasNonRepudiation();
			}
		}
		
		Vector chainCertificates = new Vector();
		CertChainValidator chainValidator = validationContext.getChainValidator(lifeTime, conn);
		// A missing chain validator aborts with a ValidationException, which reaches the outer
		// catch of verifySignature.
		if (null == chainValidator)
			throw new ValidationException("cert chain validator is null");

		if (null != sigContent) {
			// The container's own certificates are offered to the validator so the chain can be
			// built from them.
			chainValidator.addCertificates(sigContent.getCertificates(sigListNumber));
		}
	
		int chainStatus = chainValidator.validate(signerCert, sigDate, chainText, warnings, 
				chainCertificates, chainReport, requireValidCa, requireQc, resignAuxSignature, 
				acceptedAsTest, suppressMissingCaCondition);
		
		// The validator fills chainCertificates; verifySignature treats element i+1 as issuer of
		// element i.
		CertificateBase[] cert_list = (CertificateBase[]) chainCertificates
				.toArray(new CertificateBase[chainCertificates.size()]);
		
		boolean onlyOcspRespFromSigUsed = false;
		boolean certChainFoundInSig = false;
		Integer serviceType = null;
		boolean is_medisign_testcert = signerCert.isMedisignTestCertificate();
		
		if (!is_medisign_testcert) {
			// The first certificate with a known service type supplies both flags and the type;
			// the last element is never looked up, and an unknown chain leaves the type null.
			for (int i = 0; i < cert_list.length - 1; i++) {
				CertificateBase certToCheck = cert_list[i];
				CertIdentifier certId = new CertIdentifier(certToCheck.getIssuerSerial(), null);
				serviceType = chainValidator.getTrustStore().getServiceType(certId);
				if (null != serviceType) {
					onlyOcspRespFromSigUsed = CertificateFlags.isOcspRespFromSigUsed(serviceType);
					certChainFoundInSig = CertificateFlags.isCertChainFoundInSig(serviceType);
	
					break;
				}
			}
		} else {
			Log.warn("Signature certificate seems to be a Medisign TEST certificate.");
			serviceType = 8;
		}
		
		
		return new ChainResult(kuSigner, fetchCaCert, chainStatus, onlyOcspRespFromSigUsed, certChainFoundInSig, cert_list, serviceType);
	}

	/**
	 * Walks the report once: separators close an open table, headings become H2 or H3, and other
	 * messages become table rows, opening a table when needed.
	 */
	public static String buildHtmlReport(Vector<VerificationMessage> l_msgVec, String l2h_language_in) {

		Log.info("Generating a verification report in HTML format.");
		
		String l2h_font = "<FONT face=Arial,Helvetica,Verdana>";
		String l2h_fontEnd = "</FONT>";
				
		StringBuilder sb = new StringBuilder();

		sb.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\r\n");
		sb.append("\"http://www.w3.org/TR/html4/loose.dtd\">\r\n");
		sb.append("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"><title>")
				.append(MessageResources.getText(60006023));
		sb.append("</title></head><body>").append(l2h_font).append("\r\n");

		boolean l2h_usetable = false;
		boolean isMessagePair = false;
		
		for (Iterator it = l_msgVec.iterator(); it.hasNext();) {
			VerificationMessage verifyMessage = (VerificationMessage) it.next();
			// Null entries are logged and skipped instead of failing the report.
			if (null == verifyMessage) {
				Log.error("VerificationReport.generate, verify message is null!");
				continue;
			}
			if (verifyMessage.isSeparator()) {
				if (l2h_usetable) {
					appendTableEnd(sb);
					isMessagePair = false;
					l2h_usetable = false;
					sb.append("<br>\r\n");
				}
			} else if (verifyMessage.isHeading()) {
				if (l2h_usetable) {
					appendTableEnd(sb);
					isMessagePair = false;
					l2h_usetable = false;
				}

				// Holds the character '2' or '3', cast back to char so the heading tag gets the
				// digit.
				int hx = (verifyMessage.isMainHeading()) ? '2' : '3';
				String sub_msg_text = verifyMessage.getValueText(l2h_language_in);

				sb.append("<H").append((char) hx).append(">");
				sb.append(verifyMessage.getText(l2h_language_in));
				if (sub_msg_text != null) {
					// Only the value text is HTML-escaped; the heading text from getText is
					// written as is.
					sb.append(StringEncoding.escapeHtml(sub_msg_text));
				}
				sb.append("</H").append((char) hx).append(">\r\n");
			} else {
				String msgType = verifyMessage.getText(l2h_language_in);
				String msgText = verifyMessage.getValueText(l2h_language_in);
				boolean has_sub_msg = msgText != null;
				// once a pair was written, single messages go into the value column
				if (isMessagePair && !has_sub_msg) {
					msgText = msgType;
					msgType = "";
				}
				if (!l2h_usetable) {
					appendTableStart(sb);
					l2h_usetable = true;
				}
				sb.append("<tr>\r\n");
				sb.append("\t<td ");
				
				sb.append("bgcolor=\"#").append(verifyMessage.getColor()).append("\"");
				// The first column is narrowed to 40% only when a value column follows.
				sb.append((msgText == null) ? ">" : " width=\"40%\">");
				sb.append(l2h_font);
				sb.append(msgType);
				sb.append(l2h_fontEnd);
				sb.append("</td>\r\n");

				if (null != msgText) {
					sb.append("\t<td ");

					sb.append("bgcolor=\"#").append(verifyMessage.getValueColor())
						.append("\" width=\"60%\">");

					String l2h_outst = StringEncoding.escapeHtml(msgText);
					sb.append(l2h_font);
					sb.append(l2h_outst);
					sb.append(l2h_fontEnd);
					sb.append("</td>\r\n");

					// Once a row with a value is written, later single messages in the same table
					// go into the value column.
					isMessagePair = true;
				}

				sb.append("</tr>\r\n");
			}
		}
				
		// Closes a table left open by the last message.
		if (l2h_usetable) {
			appendTableEnd(sb);
			isMessagePair = false;
		}
		
		sb.append("</FONT></body></html>\r\n");

		return sb.toString();

	}
	
	private static void appendTableStart(StringBuilder sb) {
		sb.append("<table border=\"0\" rules=\"none\" cellpadding=\"1\" width=\"100%\">\r\n");
	}

	private static void appendTableEnd(StringBuilder sb) {
		sb.append("</table>\r\n");
	}
	
	/**
	 * Copies report messages into the mediator list: with a non-zero min_span, main headings are
	 * skipped; 1009 and 3000 are dropped; 2006 and 2000 become 2012 and 2013 with value "(max-min)
	 * / max", e.g. min 1, max 3 gives "2 / 3".
	 */
	public static void addMessages(Vector<VerificationMessage> mediator_messages, Vector<VerificationMessage> report_messages, 
			int min_span, int max_span) {
		
		// A null list on either side makes the call do nothing.
		if (report_messages == null || mediator_messages == null)
			return;

		for (Iterator it = report_messages.iterator(); it.hasNext();) {
			VerificationMessage message = (VerificationMessage) it.next();

			if (min_span != 0 && message.isMainHeading()) {
				continue;
			}

			VerificationMessage toMedi = message;
			int code = message.getCode();

			switch (code) {
				case 1009:
				case 3000:
					continue;
				case 2006:
					toMedi = new VerificationMessage(2012, "" + (max_span - min_span) + " / " + max_span);
					break;
				case 2000:
					toMedi = new VerificationMessage(2013, "" + (max_span - min_span) + " / " + max_span);
					break;
			}

			// All other messages are added as the same objects, not copies.
			mediator_messages.add(toMedi);

		}
	}
}
