/*
 * Converts terminal parameter values between the domain info-model objects and the protobuf
 * CommunicationMessage format, and builds the operation messages (connect, read, write, unblock,
 * reset, begin, end) sent for one terminal. The static methods are stateless converters:
 * getParameterForObject encodes a value into a ParameterValue, getObjectForParameter decodes one
 * back, and getParameterValueInfo and getParameterResult read replies. An instance holds the
 * target terminal and a map of authentication keys, and copies them into operation headers.
 * setTerminal must be called before any generate or get...Messages method, because those methods
 * read the terminal's unique id. The transaction helpers place a batch of read or write messages
 * between a BEGIN message and an END message.
 */
package com.pribedor.generic.communication;

import com.pribedor.generic.communication.exceptions.DataNotSupported;
import com.pribedor.generic.communication.protos.GenericCommunication;
import com.pribedor.generic.communication.protos.GenericCommunication.CommunicationMessage;
import com.pribedor.generic.communication.protos.GenericCommunication.CommunicationMessage.ItsiType;
import com.pribedor.generic.communication.protos.GenericCommunication.CommunicationMessage.Operation;
import com.pribedor.generic.communication.protos.GenericCommunication.CommunicationMessage.Operation.AuthenticationKey;
import com.pribedor.generic.communication.protos.GenericCommunication.CommunicationMessage.Operation.OperationType;
import com.pribedor.generic.communication.protos.GenericCommunication.CommunicationMessage.ParameterValue;
import com.pribedor.generic.communication.protos.GenericCommunication.CommunicationMessage.ResetParameter;
import com.pribedor.generic.communication.protos.GenericCommunication.CommunicationMessage.ResetType;
import com.eads.data.infomodel.terminalmanagement.ItsiParameterValueInfo;
import com.eads.data.infomodel.terminalmanagement.ItsiParameterValueStatusInfo;
import com.eads.data.infomodel.terminalmanagement.ItsiResolveType;
import com.eads.data.infomodel.terminalmanagement.KKeyStatus;
import com.eads.data.infomodel.terminalmanagement.KParameterValueInfo;
import com.eads.data.infomodel.terminalmanagement.ParameterIdentificationInfo;
import com.eads.data.infomodel.terminalmanagement.ParameterValueInfo;
import com.eads.data.infomodel.terminalmanagement.PinStatusInfo;
import com.eads.data.infomodel.terminalmanagement.PinStringParameterValueInfo;
import com.eads.data.infomodel.terminalmanagement.ScAuthKeyEncryptionType;
import com.eads.data.infomodel.terminalmanagement.ScAuthKeyParameterValueInfo;
import com.eads.data.infomodel.terminalmanagement.ScAuthKeyStatus;
import com.eads.data.infomodel.terminalmanagement.SecKeyFormatType;
import com.eads.plugins.Itsi;
import com.eads.plugins.TerminalBasicInfo;
import com.eads.plugins.events.ParameterResult;
import com.google.protobuf.ByteString;
import com.google.protobuf.ProtocolStringList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class Builder {

    /**
     * Encodes the wrapped value by its runtime class, tested in this order: Long, Integer, Float,
     * Double, String, Boolean, then the PIN, ITSI, K-key and auth-key info types. The first match
     * sets the type tag and the matching field. A null value or any other class raises
     * DataNotSupported naming the class and the parameter's natural id, so a Short or a byte array
     * is rejected rather than widened.
     */
    public static GenericCommunication.CommunicationMessage.ParameterValue getParameterForObject(
            ParameterValueInfo value) throws DataNotSupported {
        Object object = value.getValue();

        GenericCommunication.CommunicationMessage.ParameterValue.Builder builder = GenericCommunication.CommunicationMessage.ParameterValue
                .newBuilder();

        if (object instanceof Long) {
            builder.setParameterType(
                    GenericCommunication.CommunicationMessage.ParameterValue.ParameterType.LONG).setLongValue(
                    (Long) object);

        } else if (object instanceof Integer) {
            builder.setParameterType(
                    GenericCommunication.CommunicationMessage.ParameterValue.ParameterType.INTEGER).setIntValue(
                    (Integer) object);

        } else if (object instanceof Float) {
            builder.setParameterType(
                    GenericCommunication.CommunicationMessage.ParameterValue.ParameterType.FLOAT).setFloatValue(
                    (Float) object);

        } else if (object instanceof Double) {
            builder.setParameterType(
                    GenericCommunication.CommunicationMessage.ParameterValue.ParameterType.DOUBLE).setDoubleValue(
                    (Double) object);

        } else if (object instanceof String) {
            builder.setParameterType(
                    GenericCommunication.CommunicationMessage.ParameterValue.ParameterType.STRING).setStringValue(
                    (String) object);

        } else if (object instanceof Boolean) {
            builder.setParameterType(
                    GenericCommunication.CommunicationMessage.ParameterValue.ParameterType.BOOLEAN).setBooleanValue(
                    (Boolean) object);

        } else if (object instanceof PinStringParameterValueInfo) {
            PinStringParameterValueInfo pinValue = (PinStringParameterValueInfo) object;
            String valueToWrite;
            // Only the MANUAL resolve type sends the stored PIN text; every other resolve type
            // writes an empty string in its place.
            switch (pinValue.getResolveType()) {
            case MANUAL:
                valueToWrite = pinValue.getValue();
                break;
            default:
                valueToWrite = "";
            }

            GenericCommunication.CommunicationMessage.PinStringParameter pinParameter = GenericCommunication.CommunicationMessage.PinStringParameter
                    .newBuilder().setValue(valueToWrite).build();

            builder.setParameterType(
                    GenericCommunication.CommunicationMessage.ParameterValue.ParameterType.PINSTRING).setPinValue(
                    pinParameter);

        } else if (object instanceof ItsiParameterValueInfo) {

            ItsiParameterValueInfo itsiInfo = (ItsiParameterValueInfo) object;

            GenericCommunication.CommunicationMessage.ItsiType itsiType = GenericCommunication.CommunicationMessage.ItsiType
                    .newBuilder().setMcc(itsiInfo.getMcc()).setMnc(itsiInfo.getMnc()).setSsi(itsiInfo.getSsi())
                    .build();

            builder.setParameterType(
                    GenericCommunication.CommunicationMessage.ParameterValue.ParameterType.ITSI).setItsiValue(itsiType);

        } else if (object instanceof KParameterValueInfo) {

            KParameterValueInfo keyInfo = (KParameterValueInfo) object;

            // The array's length is read for KLen, so getKey() must return a non-null array here;
            // its bytes are copied into the ByteString.
            byte[] key = keyInfo.getKey();
            // K_PLAIN is the fallback, so any key format other than the three tested below,
            // including null, is sent as plain.
            GenericCommunication.CommunicationMessage.KType.KKeyType.KEncType encType = GenericCommunication.CommunicationMessage.KType.KKeyType.KEncType.K_PLAIN;

            if (keyInfo.getKeyEnc() == SecKeyFormatType.PLAIN) {
                encType = GenericCommunication.CommunicationMessage.KType.KKeyType.KEncType.K_PLAIN;
            } else if (keyInfo.getKeyEnc() == SecKeyFormatType.SEMISEC_ENC) {
                encType = GenericCommunication.CommunicationMessage.KType.KKeyType.KEncType.K_SEMISEC;
            }

            else if (keyInfo.getKeyEnc() == SecKeyFormatType.SEC_ENC) {
                encType = GenericCommunication.CommunicationMessage.KType.KKeyType.KEncType.K_SEC;
            }

            GenericCommunication.CommunicationMessage.KType.KKeyType kKey = GenericCommunication.CommunicationMessage.KType.KKeyType
                    .newBuilder().setK(ByteString.copyFrom(key)).setKLen(key.length).setKEnc(encType).build();

            GenericCommunication.CommunicationMessage.KType kType = GenericCommunication.CommunicationMessage.KType
                    .newBuilder().setK(kKey).build();

            builder.setParameterType(
                    GenericCommunication.CommunicationMessage.ParameterValue.ParameterType.KKEY).setKValue(kType);

        } else if (object instanceof ScAuthKeyParameterValueInfo) {

            ScAuthKeyParameterValueInfo pvi = (ScAuthKeyParameterValueInfo) object;

            GenericCommunication.CommunicationMessage.MsScAuthKey.ScAuthKeyStatus keyStatus = GenericCommunication.CommunicationMessage.MsScAuthKey.ScAuthKeyStatus.SK_UNSET;

            // NOT_PROGRAMMED, TO_BE_PROGRAMMED and UNKNOWN all become SK_UNSET, as does a null or
            // unlisted status through the initial value. Decoding SK_UNSET yields NOT_PROGRAMMED,
            // so TO_BE_PROGRAMMED and UNKNOWN do not survive a round trip.
            if (pvi.getStatus() == ScAuthKeyStatus.NOT_PROGRAMMED || pvi.getStatus() == ScAuthKeyStatus.TO_BE_PROGRAMMED
                    || pvi.getStatus() == ScAuthKeyStatus.UNKNOWN) {
                keyStatus = GenericCommunication.CommunicationMessage.MsScAuthKey.ScAuthKeyStatus.SK_UNSET;
            } else if (pvi.getStatus() == ScAuthKeyStatus.PROGRAMMED) {
                keyStatus = GenericCommunication.CommunicationMessage.MsScAuthKey.ScAuthKeyStatus.SK_SET;
            } else if (pvi.getStatus() == ScAuthKeyStatus.ERROR) {
                keyStatus = GenericCommunication.CommunicationMessage.MsScAuthKey.ScAuthKeyStatus.SK_ERROR;
            }

            // SC_SEC is the default, so any encryption type other than PC_SEC_ENCRYPTION,
            // including null, is sent as SC_SEC.
            GenericCommunication.CommunicationMessage.MsScAuthKey.ScAuthKeyType.ScAuthEncType encType = GenericCommunication.CommunicationMessage.MsScAuthKey.ScAuthKeyType.ScAuthEncType.SC_SEC;

            if (pvi.getEncryptionType() == ScAuthKeyEncryptionType.PC_SEC_ENCRYPTION) {
                encType = GenericCommunication.CommunicationMessage.MsScAuthKey.ScAuthKeyType.ScAuthEncType.PC_SEC;
            } else if (pvi.getEncryptionType() == ScAuthKeyEncryptionType.SC_SEC_ENCRYPTION) {
                encType = GenericCommunication.CommunicationMessage.MsScAuthKey.ScAuthKeyType.ScAuthEncType.SC_SEC;
            }

            // A missing key becomes an empty array so that copyFrom and the length field get
            // defined values; the length written is then 0.
            byte[] key = pvi.getKey();
            if (key == null) {
                key = new byte[0];
            }

            // The TEI format and key id are copied as ints; the decoder reads keyId back but not
            // the TEI format.
            int teiFormat = pvi.getTeiFormat();

            int keyId = pvi.getKeyId();

            String label = pvi.getLabel();

            // Protobuf string setters reject null, so a missing label is sent as an empty string.
            if (label == null) {
                label = "";
            }

            // The key card id is normalised before sending: upper-cased and stripped of all
            // whitespace, so " ab 12\tcd " becomes "AB12CD". A null id becomes an empty string.
            String keyCardId = pvi.getKeyCardId();

            if (keyCardId != null) {
                keyCardId = keyCardId.toUpperCase().replaceAll("\\s", "");
            } else {
                keyCardId = "";
            }

            GenericCommunication.CommunicationMessage.MsScAuthKey.ScAuthKeyType keyType = GenericCommunication.CommunicationMessage.MsScAuthKey.ScAuthKeyType
                    .newBuilder().setScAuthKey(ByteString.copyFrom(key)).setScAuthKeyLen(key.length)
                    .setScEncType(encType).setTeiFormat(teiFormat).build();

            // The label travels in the actionInfo field and the key card id in skgScId;
            // getObjectForParameter reads them back from the same fields.
            GenericCommunication.CommunicationMessage.MsScAuthKey.ScAuthKeyInfoType keyTypeInfo = GenericCommunication.CommunicationMessage.MsScAuthKey.ScAuthKeyInfoType
                    .newBuilder().setKeyId(keyId).setActionInfo(label).setSkgScId(keyCardId).build();

            GenericCommunication.CommunicationMessage.MsScAuthKey scAuthKey = GenericCommunication.CommunicationMessage.MsScAuthKey
                    .newBuilder().setAuthKeyStatus(keyStatus).setAuthKey(keyType).setAuthKeyInfo(keyTypeInfo).build();

            builder.setParameterType(
                    GenericCommunication.CommunicationMessage.ParameterValue.ParameterType.MSSCAUTHKEY)
                    .setMsScAuthKeyValue(scAuthKey);

        }

        else {

            // "NULL" appears in the error text when the parameter holds no value at all.
            String className = "NULL";
            if (object != null) {
                className = object.getClass().getSimpleName();
            }
            throw new DataNotSupported("Invalid parameter type " + className + " for parameter "
                    + value.getNaturalId());
        }

        return builder.build();
    }

    /**
     * Decodes by the type tag, not by which field is present, so a tag whose matching field is
     * absent yields null, as does a null parameter. Scalars come back boxed (Boolean, Double,
     * Float, Integer, Long, String) and structured types as new info objects. RESET throws
     * DataNotSupported because its payload is a list of pairs that getParameterResetValueInfo
     * reads instead.
     */
    public static Object getObjectForParameter(GenericCommunication.CommunicationMessage.ParameterValue parameter)
            throws DataNotSupported {
        if (parameter == null) {
            return null;
        }

        switch (parameter.getParameterType()) {
        case BOOLEAN:

            if (parameter.hasBooleanValue()) {
                return parameter.getBooleanValue();
            } else {
                return null;
            }
        case DOUBLE:

            if (parameter.hasDoubleValue()) {
                return parameter.getDoubleValue();
            } else {
                return null;
            }
        case FLOAT:

            if (parameter.hasFloatValue()) {
                return parameter.getFloatValue();
            } else {
                return null;
            }
        case INTEGER:

            if (parameter.hasIntValue()) {
                return parameter.getIntValue();
            } else {
                return null;
            }
        case LONG:

            if (parameter.hasLongValue()) {
                return parameter.getLongValue();
            } else {
                return null;
            }
        case STRING:

            if (parameter.hasStringValue()) {
                return parameter.getStringValue();
            } else {
                return null;
            }

        case KKEY:
            if (parameter.hasKValue()) {

                KParameterValueInfo kParameterValueInfo = new KParameterValueInfo();

                GenericCommunication.CommunicationMessage.KType kValue = parameter.getKValue();

                GenericCommunication.CommunicationMessage.KType.KKeyType keyType = kValue.getK();

                GenericCommunication.CommunicationMessage.KType.KStatusType status = kValue.getStatus();

                // Only the key bytes, encoding and status are restored. The KLen field sent by the
                // encoder is not read, because the array's own length carries it.
                kParameterValueInfo.setKey(keyType.getK().toByteArray());

                // This switch has no default, so a status outside the three listed leaves the
                // status the constructor gave the info object.
                switch (status) {
                case K_ERROR:
                    kParameterValueInfo.setStatus(KKeyStatus.ERROR);
                    break;
                case K_NOT_WRITTEN:
                    kParameterValueInfo.setStatus(KKeyStatus.NO_KEY);
                    break;
                case K_WRITTEN:
                    kParameterValueInfo.setStatus(KKeyStatus.PROGRAMMED);
                    break;
                }

                GenericCommunication.CommunicationMessage.KType.KKeyType.KEncType keyEnc = keyType.getKEnc();

                // K_PLAIN becomes PLAIN, K_SEMISEC SEMISEC_ENC and K_SEC SEC_ENC. Any other
                // value becomes UNKNOWN.
                switch (keyEnc) {
                case K_PLAIN:

                    kParameterValueInfo.setKeyEnc(SecKeyFormatType.PLAIN);
                    break;
                case K_SEMISEC:
                    kParameterValueInfo.setKeyEnc(SecKeyFormatType.SEMISEC_ENC);
                    break;
                case K_SEC:
                    kParameterValueInfo.setKeyEnc(SecKeyFormatType.SEC_ENC);
                    break;
                default:
                    kParameterValueInfo.setKeyEnc(SecKeyFormatType.UNKNOWN);
                }

                return kParameterValueInfo;
            } else {
                return null;
            }
        case ITSI:
            if (parameter.hasItsiValue()) {

                GenericCommunication.CommunicationMessage.ItsiType itsiValue = parameter.getItsiValue();

                ItsiParameterValueInfo itsiParameterValueInfo = new ItsiParameterValueInfo();
                itsiParameterValueInfo.setMcc(itsiValue.getMcc());
                itsiParameterValueInfo.setMnc(itsiValue.getMnc());

                itsiParameterValueInfo.setSsi(itsiValue.getSsi());

                // Status and resolve type are fixed to READ and NO_CHANGE for every decoded ITSI,
                // because the message carries neither.
                itsiParameterValueInfo.setParameterValueStatus(ItsiParameterValueStatusInfo.READ);
                itsiParameterValueInfo.setResolveType(ItsiResolveType.NO_CHANGE);

                return itsiParameterValueInfo;
            } else {
                return null;
            }

        case MSSCAUTHKEY:

            if (parameter.hasMsScAuthKeyValue()) {

                GenericCommunication.CommunicationMessage.MsScAuthKey msScAuthKeyValue = parameter
                        .getMsScAuthKeyValue();

                GenericCommunication.CommunicationMessage.MsScAuthKey.ScAuthKeyStatus authKeyStatus = msScAuthKeyValue
                        .getAuthKeyStatus();
                GenericCommunication.CommunicationMessage.MsScAuthKey.ScAuthKeyType authKey = msScAuthKeyValue
                        .getAuthKey();
                GenericCommunication.CommunicationMessage.MsScAuthKey.ScAuthKeyInfoType authKeyInfo = msScAuthKeyValue
                        .getAuthKeyInfo();

                GenericCommunication.CommunicationMessage.MsScAuthKey.ScAuthKeyType.ScAuthEncType scEncType = authKey
                        .getScEncType();

                ScAuthKeyParameterValueInfo pvi = new ScAuthKeyParameterValueInfo();

                // Any encryption type other than PC_SEC and SC_SEC maps to UNKNOWN here, while the
                // encoder only ever sends those two.
                switch (scEncType) {
                case PC_SEC:
                    pvi.setEncryptionType(ScAuthKeyEncryptionType.PC_SEC_ENCRYPTION);
                    break;
                case SC_SEC:
                    pvi.setEncryptionType(ScAuthKeyEncryptionType.SC_SEC_ENCRYPTION);
                    break;
                default:
                    pvi.setEncryptionType(ScAuthKeyEncryptionType.UNKNOWN);
                    break;

                }

                // Key bytes, key card id, label and key id are taken as received; the upper-casing
                // and whitespace removal done on send are not undone, and the TEI format is not
                // restored.
                pvi.setKey(authKey.getScAuthKey().toByteArray());

                pvi.setKeyCardId(authKeyInfo.getSkgScId());

                pvi.setLabel(authKeyInfo.getActionInfo());

                pvi.setKeyId(authKeyInfo.getKeyId());

                // SK_UNSET maps to NOT_PROGRAMMED only, and any status outside the three listed
                // maps to UNKNOWN.
                switch (authKeyStatus) {

                case SK_ERROR:
                    pvi.setStatus(ScAuthKeyStatus.ERROR);
                    break;
                case SK_SET:
                    pvi.setStatus(ScAuthKeyStatus.PROGRAMMED);
                    break;
                case SK_UNSET:
                    pvi.setStatus(ScAuthKeyStatus.NOT_PROGRAMMED);
                    break;
                default:
                    pvi.setStatus(ScAuthKeyStatus.UNKNOWN);

                }

                return pvi;

            } else
                return null;

        // A RESET payload is a batch of natural id/value pairs rather than one value, so it cannot
        // become a single Object.
        case RESET:
            throw new DataNotSupported("Cannot parse reset parameter value as a object.");    
        case PINSTRING:

            if (parameter.hasPinValue()) {

                GenericCommunication.CommunicationMessage.PinStringParameter receivedValue = parameter.getPinValue();

                PinStringParameterValueInfo pinValue = new PinStringParameterValueInfo();

                // The PIN text is copied unchanged. The PIN status maps BLOCKED, OK and REJECTED
                // one to one and anything else to UNKNOWN.
                pinValue.setValue(receivedValue.getValue());

                PinStatusInfo status;

                switch (receivedValue.getStatus()) {

                case BLOCKED:
                    status = PinStatusInfo.BLOCKED;
                    break;
                case OK:
                    status = PinStatusInfo.OK;
                    break;
                case REJECTED:
                    status = PinStatusInfo.REJECTED;
                    break;
                default:
                    status = PinStatusInfo.UNKNOWN;
                    break;
                }

                pinValue.setStatus(status);

                return pinValue;

            } else
                return null;

        }

        // Reached for a type tag that has no case above, so such a tag decodes to null instead of
        // throwing.
        return null;
    }

    /**
     * The terminal that every generated message is addressed to. setTerminalToMessage and the
     * begin and end helpers dereference it, so it must be set before they run;
     * generateTerminalConnectedMessage instead returns null when it is unset.
     */
    private TerminalBasicInfo terminal;
    /**
     * Natural id to key pairs copied into the headers of connect, unblock, reset and begin
     * messages; read, write and end messages carry none. setAuthenticationKeys can replace this
     * map or set it to null.
     */
    Map<String, String> authenticationKeys = new HashMap<String, String>();

    public void addTransactionKey(String naturalid, String key) {
        // Adding a natural id that is already present replaces its key. The map must be non-null
        // here, because this method, unlike addTransactionKeys, does not check for null.
        authenticationKeys.put(naturalid, key);
    }

    public void addTransactionKeys(Map<String, String> authenticationKeys) {
        // When the map has been set to null, the given keys are dropped and no new map is created.
        if (this.authenticationKeys != null) {
            this.authenticationKeys.putAll(authenticationKeys);
        }
    }

    public Map<String, String> getAuthenticationKeys() {
        // Returns the live map, so a caller's changes show up in the headers of later messages.
        return authenticationKeys;
    }

    public static ParameterResult getParameterResult(CommunicationMessage message) {
        GenericCommunication.CommunicationMessage.Operation operationHeader = message.getOperationHeader();
        // A header without a result field gives UNDEFINED. FAILED and SUCCEED map across, and any
        // other result value falls through to null.
        if (operationHeader == null || !operationHeader.hasResult()) {
            return ParameterResult.UNDEFINED;
        }

        switch (operationHeader.getResult()) {
        case FAILED:
            return ParameterResult.FAILED;
        case SUCCEED:
            return ParameterResult.SUCCEEDED;
        }

        return null;
    }

    /**
     * Reads the natural id/value pairs from a RESET payload, the shape built by
     * generateInitCardMessage. A repeated natural id keeps its last value, and a message without
     * data gives an empty map, because protobuf getters return defaults. The method uses no
     * instance state.
     */
    public Map<String, String> getParameterResetValueInfo(CommunicationMessage message) {
        ParameterValue data = message.getData();

        ResetType resetValue = data.getResetValue();

        Map<String, String> resetResponse = new HashMap<String, String>();

        List<ResetParameter> authKeyList = resetValue.getAuthKeyList();
        for (ResetParameter resetParameter : authKeyList) {
            resetResponse.put(resetParameter.getNaturalId(), resetParameter.getValue());
        }

        return resetResponse;
    }

    /**
     * Copies the natural id and parameter id from the header and decodes the data. A message with
     * no data gets a null value, and a RESET payload raises DataNotSupported from
     * getObjectForParameter.
     */
    public static ParameterValueInfo getParameterValueInfo(CommunicationMessage message) throws DataNotSupported {
        GenericCommunication.CommunicationMessage.Operation operationHeader = message.getOperationHeader();

        String naturalId = operationHeader.getNaturalId();

        ParameterValueInfo parameterValueInfo = new ParameterValueInfo();
        parameterValueInfo.setNaturalId(naturalId);
        parameterValueInfo.setParameterId(operationHeader.getParameterId());

        if (message.hasData()) {
            GenericCommunication.CommunicationMessage.ParameterValue parameter = message.getData();
            parameterValueInfo.setValue(getObjectForParameter(parameter));
        } else {
            parameterValueInfo.setValue(null);
        }
        return parameterValueInfo;
    }

    /**
     * Produces one READ message per identification, in input order; an empty list gives an empty
     * list.
     */
    public List<CommunicationMessage> getReadCommunicationMessages(List<ParameterIdentificationInfo> idents) {
        List<CommunicationMessage> messages = new ArrayList<CommunicationMessage>();
        for (ParameterIdentificationInfo parameterIdentification : idents) {
            CommunicationMessage message = generateReadCommunicationMessage(parameterIdentification);
            messages.add(message);
        }
        return messages;
    }

    /**
     * Ignores this builder's own terminal and rebuilds one from the message header through
     * getTerminalFromProto.
     */
    public TerminalBasicInfo getTerminalBasicInfo(CommunicationMessage message) {
        Operation operationHeader = message.getOperationHeader();
        Operation.TerminalBasicInfo terminal = operationHeader.getTerminal();

        return getTerminalFromProto(terminal);
    }

    /**
     * The first value that cannot be encoded throws out of the loop, so no partial list is
     * returned.
     */
    public List<CommunicationMessage> getWriteCommunicationMessages(List<ParameterValueInfo> values)
            throws DataNotSupported {
        List<CommunicationMessage> messages = new ArrayList<CommunicationMessage>();
        for (ParameterValueInfo parameterValueInfo : values) {
            CommunicationMessage message = generateWriteCommunicationMessage(parameterValueInfo);
            messages.add(message);
        }
        return messages;
    }

    /**
     * Produces BEGIN, then one WRITE per value in order, then END; an empty list gives just BEGIN
     * and END. If any value is unsupported, the exception propagates and nothing is returned.
     */
    public List<CommunicationMessage> getWriteTransactionMessages(List<ParameterValueInfo> values)
            throws DataNotSupported {
        ArrayList<CommunicationMessage> messages = new ArrayList<CommunicationMessage>();
        messages.add(beginTransaction());
        messages.addAll(getWriteCommunicationMessages(values));
        messages.add(endTransaction());

        return messages;
    }

    /**
     * Uses the same framing for reads: BEGIN, the READ messages in input order, then END.
     */
    public List<CommunicationMessage> getReadTransactionMessages(List<ParameterIdentificationInfo> parameters) {
        ArrayList<CommunicationMessage> messages = new ArrayList<CommunicationMessage>();
        messages.add(beginTransaction());
        messages.addAll(getReadCommunicationMessages(parameters));
        messages.add(endTransaction());

        return messages;
    }

    public void setTerminal(TerminalBasicInfo terminal) {
        this.terminal = terminal;
    }

    public void setAuthenticationKeys(Map<String, String> authenticationKeys) {
        // Stores the given map itself, so later addTransactionKey calls write into the caller's
        // map. Passing null leaves keys out of every header.
        this.authenticationKeys = authenticationKeys;
    }

    /**
     * Builds an UNBLOCK header for the parameter's natural id, with the keys and the full terminal
     * description. No value data or parameter id is sent, so the parameter's value is never
     * encoded and DataNotSupported is not raised here.
     */
    public CommunicationMessage generateUnblockMessage(ParameterValueInfo pvi) throws DataNotSupported {
        CommunicationMessage.Builder messageBuilder = CommunicationMessage.newBuilder();
        Operation.Builder operationBuilder = Operation.newBuilder();

        // set keys
        if (authenticationKeys != null) {
            List<AuthenticationKey> keys = new ArrayList<CommunicationMessage.Operation.AuthenticationKey>();
            for (Entry<String, String> entry : authenticationKeys.entrySet()) {
                Operation.AuthenticationKey.Builder keyBuilder = Operation.AuthenticationKey.newBuilder();
                keyBuilder.setNaturalid(entry.getKey());
                keyBuilder.setKey(entry.getValue());
                keys.add(keyBuilder.build());
            }
            // With an empty key map, the header is built with no keys.
            operationBuilder.addAllKeys(keys);
        }

        // set terminal
        setTerminalToMessage(operationBuilder);

        // set operation
        operationBuilder.setOperation(OperationType.UNBLOCK);
        operationBuilder.setNaturalId(pvi.getNaturalId());

        messageBuilder.setOperationHeader(operationBuilder);

        return messageBuilder.build();

    }

    /**
     * Builds a RESET message. The header carries the keys and the terminal, and the data holds
     * each entry of initKeys as a ResetParameter. initKeys must not be null, since its entries are
     * iterated directly.
     */
    public CommunicationMessage generateInitCardMessage(Map<String, String> initKeys) {
        CommunicationMessage.Builder messageBuilder = CommunicationMessage.newBuilder();
        Operation.Builder operationBuilder = Operation.newBuilder();

        // set keys
        if (authenticationKeys != null) {
            List<AuthenticationKey> keys = new ArrayList<CommunicationMessage.Operation.AuthenticationKey>();
            for (Entry<String, String> entry : authenticationKeys.entrySet()) {
                Operation.AuthenticationKey.Builder keyBuilder = Operation.AuthenticationKey.newBuilder();
                keyBuilder.setNaturalid(entry.getKey());
                keyBuilder.setKey(entry.getValue());
                keys.add(keyBuilder.build());
            }
            operationBuilder.addAllKeys(keys);
        }

        // set operation
        operationBuilder.setOperation(OperationType.RESET);
        ResetType.Builder resetTypeBuilder = ResetType.newBuilder();
        for (Map.Entry<String, String> entry : initKeys.entrySet()) {
            ResetParameter.Builder parameterBuilder = ResetParameter.newBuilder();
            parameterBuilder.setNaturalId(entry.getKey());
            parameterBuilder.setValue(entry.getValue());
            resetTypeBuilder.addAuthKey(parameterBuilder.build());
        }
        // Terminal and reset data go into separate builders, so their order does not matter until
        // build().
        setTerminalToMessage(operationBuilder);

        ParameterValue.Builder parameterValueBuilder = ParameterValue.newBuilder();

        // The RESET tag makes the payload readable through getParameterResetValueInfo, while
        // getObjectForParameter throws on it.
        parameterValueBuilder.setParameterType(GenericCommunication.CommunicationMessage.ParameterValue.ParameterType.RESET);
        parameterValueBuilder.setResetValue(resetTypeBuilder);

        messageBuilder.setData(parameterValueBuilder);

        messageBuilder.setOperationHeader(operationBuilder);

        return messageBuilder.build();
    }

    public CommunicationMessage generateBeginTransactionMessage() {
        // Exposes the private BEGIN helper for callers that frame transactions themselves; it
        // needs the terminal to be set.
        return beginTransaction();
    }

    public CommunicationMessage generateEndTransactionMessage() {
        // Exposes the private END helper; it needs the terminal to be set and carries no keys.
        return endTransaction();
    }

    /**
     * Returns null rather than a message when no terminal has been set. Otherwise it builds a
     * CONNECT header with the keys and the full terminal description.
     */
    public CommunicationMessage generateTerminalConnectedMessage() {

        if (terminal == null) {
            return null;
        }

        CommunicationMessage.Builder messageBuilder = CommunicationMessage.newBuilder();
        Operation.Builder operationBuilder = Operation.newBuilder();

        // set keys
        if (authenticationKeys != null) {
            List<AuthenticationKey> keys = new ArrayList<CommunicationMessage.Operation.AuthenticationKey>();
            for (Entry<String, String> entry : authenticationKeys.entrySet()) {
                Operation.AuthenticationKey.Builder keyBuilder = Operation.AuthenticationKey.newBuilder();
                keyBuilder.setNaturalid(entry.getKey());
                keyBuilder.setKey(entry.getValue());
                keys.add(keyBuilder.build());
            }
            operationBuilder.addAllKeys(keys);
        }

        // set terminal
        setTerminalToMessage(operationBuilder);
        operationBuilder.setOperation(GenericCommunication.CommunicationMessage.Operation.OperationType.CONNECT);
        messageBuilder.setOperationHeader(operationBuilder);

        return messageBuilder.build();
    }

    /**
     * Copies the full terminal description: unique id, type when present, every software version
     * and the ITSI when present. Version order follows the iteration order of getSwVersionsMap,
     * while getTerminalFromProto names the versions by position.
     */
    private void setTerminalToMessage(Operation.Builder operationBuilder) {
        Operation.TerminalBasicInfo.Builder terminalBuilder = Operation.TerminalBasicInfo.newBuilder();
        terminalBuilder.setUniqueid(terminal.getUniqueId());
        if (terminal.getTerminalType() != null) {
            terminalBuilder.setType(terminal.getTerminalType());
        }

        terminalBuilder.addAllVersions(terminal.getSwVersionsMap().values());

        Itsi itsi = terminal.getItsi();
        if (itsi != null) {

            ItsiType.Builder itsiBuilder = ItsiType.newBuilder();
            // The ITSI parts are held as strings and parsed here, so a null or non-numeric part
            // throws NumberFormatException out of message generation.
            itsiBuilder.setMcc(Integer.parseInt(itsi.getMcc()));
            itsiBuilder.setMnc(Integer.parseInt(itsi.getMnc()));
            itsiBuilder.setSsi(Long.parseLong(itsi.getSsi()));
            terminalBuilder.setItsi(itsiBuilder);
        }

        operationBuilder.setTerminal(terminalBuilder);
    }

    private CommunicationMessage beginTransaction() {
        return generateOperationTypeAuthenticatedOperation(Operation.OperationType.BEGIN);
    }

    /**
     * BEGIN messages carry the authentication keys but only the terminal's unique id, without
     * type, versions or ITSI.
     */
    private CommunicationMessage generateOperationTypeAuthenticatedOperation(Operation.OperationType type) {
        CommunicationMessage.Builder messageBuilder = CommunicationMessage.newBuilder();
        Operation.Builder operationBuilder = Operation.newBuilder();

        // set keys
        if (authenticationKeys != null) {
            List<AuthenticationKey> keys = new ArrayList<CommunicationMessage.Operation.AuthenticationKey>();
            for (Entry<String, String> entry : authenticationKeys.entrySet()) {
                Operation.AuthenticationKey.Builder keyBuilder = Operation.AuthenticationKey.newBuilder();
                keyBuilder.setNaturalid(entry.getKey());
                keyBuilder.setKey(entry.getValue());
                keys.add(keyBuilder.build());
            }
            operationBuilder.addAllKeys(keys);
        }

        // set operation
        operationBuilder.setOperation(type);

        // set terminal
        Operation.TerminalBasicInfo.Builder terminalBuilder = Operation.TerminalBasicInfo.newBuilder();
        terminalBuilder.setUniqueid(terminal.getUniqueId());
        operationBuilder.setTerminal(terminalBuilder);

        messageBuilder.setOperationHeader(operationBuilder.build());

        return messageBuilder.build();
    }

    private CommunicationMessage endTransaction() {
        return generateOperationTypeOnlyOperation(Operation.OperationType.END);
    }

    /**
     * END messages carry only the operation and the terminal's unique id, with no keys.
     */
    private CommunicationMessage generateOperationTypeOnlyOperation(Operation.OperationType type) {
        CommunicationMessage.Builder messageBuilder = CommunicationMessage.newBuilder();
        Operation.Builder operationBuilder = Operation.newBuilder();

        // set operation
        operationBuilder.setOperation(type);

        // set terminal
        Operation.TerminalBasicInfo.Builder terminalBuilder = Operation.TerminalBasicInfo.newBuilder();
        terminalBuilder.setUniqueid(terminal.getUniqueId());
        operationBuilder.setTerminal(terminalBuilder);

        messageBuilder.setOperationHeader(operationBuilder.build());

        return messageBuilder.build();
    }

    /**
     * The READ header carries the full terminal description and the parameter's natural id and
     * parameter id; there is no data section.
     */
    private CommunicationMessage generateReadCommunicationMessage(ParameterIdentificationInfo parameterIdentification) {
        CommunicationMessage.Builder messageBuilder = CommunicationMessage.newBuilder();
        Operation.Builder operationBuilder = Operation.newBuilder();

        // set terminal
        setTerminalToMessage(operationBuilder);

        // set operation
        operationBuilder.setOperation(Operation.OperationType.READ);
        operationBuilder.setNaturalId(parameterIdentification.getNaturalId());
        operationBuilder.setParameterId(parameterIdentification.getParameterId());
        messageBuilder.setOperationHeader(operationBuilder);

        return messageBuilder.build();
    }

    /**
     * The WRITE header matches a read header, and the encoded value is added as data. An
     * unsupported value raises DataNotSupported before anything is built.
     */
    private CommunicationMessage generateWriteCommunicationMessage(ParameterValueInfo value) throws DataNotSupported {
        CommunicationMessage.Builder messageBuilder = CommunicationMessage.newBuilder();
        Operation.Builder operationBuilder = Operation.newBuilder();

        // set terminal
        setTerminalToMessage(operationBuilder);

        // set operation
        operationBuilder.setOperation(Operation.OperationType.WRITE);
        operationBuilder.setNaturalId(value.getNaturalId());
        operationBuilder.setParameterId(value.getParameterId());
        messageBuilder.setOperationHeader(operationBuilder);

        ParameterValue parameterForObject = getParameterForObject(value);
        messageBuilder.setData(parameterForObject);

        return messageBuilder.build();
    }

    /**
     * Names software versions by position: the first becomes SW1 and the primary feature key, the
     * second SW2 and the third LANGPACK; further entries are ignored. For example, ["A","B"] gives
     * SW1=A as primary and SW2=B.
     */
    private TerminalBasicInfo getTerminalFromProto(GenericCommunication.CommunicationMessage.Operation.TerminalBasicInfo terminal) {
        TerminalBasicInfo terminalBasicInfo = new TerminalBasicInfo();
        terminalBasicInfo.setTerminalType(terminal.getType());
        terminalBasicInfo.setUniqueId(terminal.getUniqueid());

        ProtocolStringList versionsList = terminal.getVersionsList();
        if (!versionsList.isEmpty()) {
            terminalBasicInfo.setSwVersion("SW1", versionsList.get(0));
            terminalBasicInfo.setPrimarySoftwareFeatureKey("SW1");
        }

        if (versionsList.size() >= 2) {
            terminalBasicInfo.setSwVersion("SW2", versionsList.get(1));
        }

        if (versionsList.size() >= 3) {
            terminalBasicInfo.setSwVersion("LANGPACK", versionsList.get(2));
        }

        // MCC and MNC arrive as ints and are narrowed to short by the casts, following Java's
        // narrowing rules. The Itsi constructor receives ssi, mnc and mcc in that order.
        if (terminal.hasItsi()) {
            Short mcc = (short) terminal.getItsi().getMcc();
            Short mnc = (short) terminal.getItsi().getMnc();
            Long ssi = terminal.getItsi().getSsi();

            Itsi itsi = new Itsi(ssi, mnc, mcc);
            terminalBasicInfo.setItsi(itsi);
        }

        return terminalBasicInfo;
    }
}
