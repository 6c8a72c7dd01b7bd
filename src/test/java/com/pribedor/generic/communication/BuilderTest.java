/*
 * Tests how Builder turns ParameterValueInfo objects into protobuf ParameterValue data, reads them
 * back, and frames them in CommunicationMessages for connect, transactions, unblock and card init.
 * Most assertions first pass each message through its byte form using wire or wireValue, so they
 * check only what survives protobuf serialization. setUp gives every test a fresh Builder whose
 * terminal has three software versions and an ITSI, plus one authentication key. assertKeys and
 * assertWholeTerminal check for that terminal and key. The tests pin down which messages carry the
 * keys and the whole terminal, and which carry only the unique id.
 */
package com.pribedor.generic.communication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eads.data.infomodel.terminalmanagement.ItsiParameterValueInfo;
import com.eads.data.infomodel.terminalmanagement.KParameterValueInfo;
import com.eads.data.infomodel.terminalmanagement.ParameterIdentificationInfo;
import com.eads.data.infomodel.terminalmanagement.ParameterValueInfo;
import com.eads.data.infomodel.terminalmanagement.PinResolveType;
import com.eads.data.infomodel.terminalmanagement.PinStringParameterValueInfo;
import com.eads.data.infomodel.terminalmanagement.ScAuthKeyEncryptionType;
import com.eads.data.infomodel.terminalmanagement.ScAuthKeyParameterValueInfo;
import com.eads.data.infomodel.terminalmanagement.ScAuthKeyStatus;
import com.eads.data.infomodel.terminalmanagement.SecKeyFormatType;
import com.eads.plugins.Itsi;
import com.eads.plugins.TerminalBasicInfo;
import com.eads.plugins.events.ParameterResult;
import com.pribedor.generic.communication.exceptions.DataNotSupported;
import com.pribedor.generic.communication.protos.GenericCommunication.CommunicationMessage;
import com.pribedor.generic.communication.protos.GenericCommunication.CommunicationMessage.KType.KKeyType;
import com.pribedor.generic.communication.protos.GenericCommunication.CommunicationMessage.MsScAuthKey;
import com.pribedor.generic.communication.protos.GenericCommunication.CommunicationMessage.Operation;
import com.pribedor.generic.communication.protos.GenericCommunication.CommunicationMessage.Operation.OperationType;
import com.pribedor.generic.communication.protos.GenericCommunication.CommunicationMessage.ParameterValue;
import com.pribedor.generic.communication.protos.GenericCommunication.CommunicationMessage.ParameterValue.ParameterType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BuilderTest {

    /**
     * Rebuilt before each test, so keys added or maps swapped in one test cannot affect another.
     */
    private Builder builder;

    @BeforeEach
    void setUp() {
        TerminalBasicInfo terminal = new TerminalBasicInfo();
        terminal.setUniqueId("T-1");
        terminal.setTerminalType("handheld");
        // Versions are added in the order SW1, SW2, LANGPACK, and that order matters:
        // rebuildsTerminalFromMessageNamingVersionsByPosition expects the names back by position.
        terminal.setSwVersion("SW1", "1.0");
        terminal.setSwVersion("SW2", "2.0");
        terminal.setSwVersion("LANGPACK", "en");
        // The arguments go in the order ssi, mnc, mcc, as assertWholeTerminal's checks of mcc 262
        // and mnc 5 show.
        terminal.setItsi(new Itsi(1234567L, (short) 5, (short) 262));
        builder = new Builder();
        builder.setTerminal(terminal);
        // This is the single pair that assertKeys expects at index 0 in messages that carry keys.
        builder.addTransactionKey("auth", "secret");
    }

    /**
     * Round-trips through bytes, so presence checks such as hasType or hasItsi reflect what was
     * actually serialized.
     */
    private static CommunicationMessage wire(CommunicationMessage message) throws Exception {
        return CommunicationMessage.parseFrom(message.toByteArray());
    }

    /**
     * The parameter id is derived as "p-" plus the natural id, so "n" gives "p-n". Because the
     * result is also a ParameterIdentificationInfo, it can fill read lists too.
     */
    private static ParameterValueInfo value(String naturalId, Object value) {
        ParameterValueInfo info = new ParameterValueInfo();
        info.setNaturalId(naturalId);
        info.setParameterId("p-" + naturalId);
        info.setValue(value);
        return info;
    }

    /**
     * Encodes the value under natural id "n" with getParameterForObject, then parses the bytes
     * back as a bare ParameterValue.
     */
    private static ParameterValue wireValue(Object value) throws Throwable {
        return ParameterValue.parseFrom(Builder.getParameterForObject(value("n", value)).toByteArray());
    }

    /**
     * The value "1234" is only sent when resolveType is MANUAL; see
     * pinIsSentOnlyWhenResolvedManually.
     */
    private static PinStringParameterValueInfo pin(PinResolveType resolveType) {
        PinStringParameterValueInfo pin = new PinStringParameterValueInfo();
        pin.setValue("1234");
        pin.setResolveType(resolveType);
        return pin;
    }

    /**
     * The three-byte key makes the encoded key length read 3.
     */
    private static KParameterValueInfo kKey(SecKeyFormatType format) {
        KParameterValueInfo k = new KParameterValueInfo();
        k.setKey(new byte[] { 1, 2, 3 });
        k.setKeyEnc(format);
        return k;
    }

    /**
     * The card id mixes spaces, a tab and lower case to exercise the normalisation that decoding
     * applies. The two-byte key gives a key length of 2.
     */
    private static ScAuthKeyParameterValueInfo scAuthKey() {
        ScAuthKeyParameterValueInfo sc = new ScAuthKeyParameterValueInfo();
        sc.setStatus(ScAuthKeyStatus.PROGRAMMED);
        sc.setEncryptionType(ScAuthKeyEncryptionType.PC_SEC_ENCRYPTION);
        sc.setKey(new byte[] { 9, 8 });
        sc.setKeyId(7);
        sc.setLabel("label");
        sc.setKeyCardId(" ab 12\tcd ");
        return sc;
    }

    /**
     * A count of 0 asserts that no keys are present. For a larger count, only the first key is
     * compared with setUp's pair.
     */
    private static void assertKeys(CommunicationMessage message, int count) {
        assertEquals(count, message.getOperationHeader().getKeysCount());
        if (count > 0) {
            assertEquals("auth", message.getOperationHeader().getKeys(0).getNaturalid());
            assertEquals("secret", message.getOperationHeader().getKeys(0).getKey());
        }
    }

    /**
     * Versions travel as values only, in insertion order and without their names. The ITSI travels
     * as numbers.
     */
    private static void assertWholeTerminal(CommunicationMessage message) {
        Operation.TerminalBasicInfo terminal = message.getOperationHeader().getTerminal();
        assertEquals("T-1", terminal.getUniqueid());
        assertEquals("handheld", terminal.getType());
        assertEquals(List.of("1.0", "2.0", "en"), terminal.getVersionsList());
        assertEquals(262, terminal.getItsi().getMcc());
        assertEquals(5, terminal.getItsi().getMnc());
        assertEquals(1234567L, terminal.getItsi().getSsi());
    }

    @Test
    void encodesEachValueKind() throws Throwable {
        assertEquals(5L, wireValue(5L).getLongValue());
        assertEquals(6, wireValue(6).getIntValue());
        assertEquals(1.5f, wireValue(1.5f).getFloatValue());
        assertEquals(2.5d, wireValue(2.5d).getDoubleValue());
        assertEquals("text", wireValue("text").getStringValue());
        assertTrue(wireValue(true).getBooleanValue());
        assertEquals("1234", wireValue(pin(PinResolveType.MANUAL)).getPinValue().getValue());

        ItsiParameterValueInfo itsi = new ItsiParameterValueInfo();
        itsi.setMcc(262);
        itsi.setMnc(5);
        itsi.setSsi(99L);
        ParameterValue itsiValue = wireValue(itsi);
        assertEquals(ParameterType.ITSI, itsiValue.getParameterType());
        assertEquals(99L, itsiValue.getItsiValue().getSsi());

        ParameterValue k = wireValue(kKey(SecKeyFormatType.SEMISEC_ENC));
        assertEquals(ParameterType.KKEY, k.getParameterType());
        assertEquals(3, k.getKValue().getK().getKLen());
        assertEquals(KKeyType.KEncType.K_SEMISEC, k.getKValue().getK().getKEnc());

        ParameterValue sc = wireValue(scAuthKey());
        assertEquals(ParameterType.MSSCAUTHKEY, sc.getParameterType());
        assertEquals(MsScAuthKey.ScAuthKeyStatus.SK_SET, sc.getMsScAuthKeyValue().getAuthKeyStatus());
        assertEquals(MsScAuthKey.ScAuthKeyType.ScAuthEncType.PC_SEC, sc.getMsScAuthKeyValue().getAuthKey().getScEncType());
        assertEquals(2, sc.getMsScAuthKeyValue().getAuthKey().getScAuthKeyLen());
    }

    @Test
    void rejectsNullAndUnsupportedClassesNamingTheParameter() {
        DataNotSupported none = assertThrows(DataNotSupported.class, () -> Builder.getParameterForObject(value("n1", null)));
        assertEquals("Invalid parameter type NULL for parameter n1", none.getMessage());
        DataNotSupported shortValue = assertThrows(DataNotSupported.class,
                () -> Builder.getParameterForObject(value("n2", (short) 3)));
        assertEquals("Invalid parameter type Short for parameter n2", shortValue.getMessage());
    }

    @Test
    void decodesValuesBackByTag() throws Throwable {
        assertEquals(5L, Builder.getObjectForParameter(wireValue(5L)));
        assertEquals(Boolean.FALSE, Builder.getObjectForParameter(wireValue(false)));
        ItsiParameterValueInfo itsi = new ItsiParameterValueInfo();
        itsi.setMcc(262);
        itsi.setSsi(99L);
        ItsiParameterValueInfo back = (ItsiParameterValueInfo) Builder.getObjectForParameter(wireValue(itsi));
        assertEquals(262, back.getMcc());
        assertEquals(99L, back.getSsi());

        assertNull(Builder.getObjectForParameter(null));
        assertNull(Builder.getObjectForParameter(ParameterValue.newBuilder().setParameterType(ParameterType.STRING).build()));
        assertNull(Builder.getObjectForParameter(ParameterValue.newBuilder().setParameterType(ParameterType.KKEY).build()));
        // RESET data is read with getParameterResetValueInfo instead, as
        // initCardSendsResetPairsThatReadBack shows.
        assertThrows(DataNotSupported.class,
                () -> Builder.getObjectForParameter(ParameterValue.newBuilder().setParameterType(ParameterType.RESET).build()));
    }

    @Test
    void pinIsSentOnlyWhenResolvedManually() throws Throwable {
        assertEquals("", wireValue(pin(PinResolveType.NO_CHANGE)).getPinValue().getValue());
        PinStringParameterValueInfo back = (PinStringParameterValueInfo) Builder
                .getObjectForParameter(wireValue(pin(PinResolveType.MANUAL)));
        assertEquals("1234", back.getValue());
    }

    @Test
    void kKeyEncodingsSurviveByWireNumber() throws Throwable {
        for (SecKeyFormatType format : new SecKeyFormatType[] { SecKeyFormatType.PLAIN, SecKeyFormatType.SEMISEC_ENC,
                SecKeyFormatType.SEC_ENC }) {
            KParameterValueInfo back = (KParameterValueInfo) Builder.getObjectForParameter(wireValue(kKey(format)));
            assertEquals(format, back.getKeyEnc());
            assertArrayEquals(new byte[] { 1, 2, 3 }, back.getKey());
        }
        // UNKNOWN does not survive the round trip; it reads back as PLAIN.
        KParameterValueInfo unknown = (KParameterValueInfo) Builder.getObjectForParameter(wireValue(kKey(SecKeyFormatType.UNKNOWN)));
        assertEquals(SecKeyFormatType.PLAIN, unknown.getKeyEnc());
    }

    @Test
    void scAuthKeyNormalisesCardIdAndReadsUnsetAsNotProgrammed() throws Throwable {
        ScAuthKeyParameterValueInfo back = (ScAuthKeyParameterValueInfo) Builder.getObjectForParameter(wireValue(scAuthKey()));
        assertEquals("AB12CD", back.getKeyCardId());
        assertEquals("label", back.getLabel());
        assertEquals(7, back.getKeyId());
        assertEquals(ScAuthKeyEncryptionType.PC_SEC_ENCRYPTION, back.getEncryptionType());
        assertEquals(ScAuthKeyStatus.PROGRAMMED, back.getStatus());

        // TO_BE_PROGRAMMED is not kept: it reads back as NOT_PROGRAMMED.
        ScAuthKeyParameterValueInfo toBeProgrammed = scAuthKey();
        toBeProgrammed.setStatus(ScAuthKeyStatus.TO_BE_PROGRAMMED);
        back = (ScAuthKeyParameterValueInfo) Builder.getObjectForParameter(wireValue(toBeProgrammed));
        assertEquals(ScAuthKeyStatus.NOT_PROGRAMMED, back.getStatus());
    }

    @Test
    void readsAReplyAndItsResult() throws Throwable {
        CommunicationMessage write = wire(builder.getWriteCommunicationMessages(List.of(value("n", 42))).get(0));
        ParameterValueInfo info = Builder.getParameterValueInfo(write);
        assertEquals("n", info.getNaturalId());
        assertEquals("p-n", info.getParameterId());
        assertEquals(42, info.getValue());

        // A READ carries no data, so the recovered value is null.
        CommunicationMessage read = wire(builder.getReadCommunicationMessages(List.of(value("r", null))).get(0));
        assertNull(Builder.getParameterValueInfo(read).getValue());

        // A message with no result set maps to UNDEFINED. The same reply builder is then reused,
        // and each setResult overwrites the previous one: FAILED gives FAILED, and SUCCEED gives
        // SUCCEEDED.
        assertEquals(ParameterResult.UNDEFINED, Builder.getParameterResult(read));
        CommunicationMessage.Builder reply = read.toBuilder();
        reply.getOperationHeaderBuilder().setResult(Operation.ResultType.FAILED);
        assertEquals(ParameterResult.FAILED, Builder.getParameterResult(wire(reply.build())));
        reply.getOperationHeaderBuilder().setResult(Operation.ResultType.SUCCEED);
        assertEquals(ParameterResult.SUCCEEDED, Builder.getParameterResult(wire(reply.build())));
    }

    @Test
    void connectCarriesKeysAndWholeTerminal() throws Exception {
        CommunicationMessage connect = wire(builder.generateTerminalConnectedMessage());
        assertEquals(OperationType.CONNECT, connect.getOperationHeader().getOperation());
        assertKeys(connect, 1);
        assertWholeTerminal(connect);

        // A Builder with no terminal set gives null instead of a message.
        assertNull(new Builder().generateTerminalConnectedMessage());
    }

    @Test
    void readTransactionFramesReadsInOrder() throws Exception {
        List<ParameterIdentificationInfo> idents = new ArrayList<ParameterIdentificationInfo>();
        idents.add(value("a", null));
        idents.add(value("b", null));
        List<CommunicationMessage> messages = builder.getReadTransactionMessages(idents);
        assertEquals(4, messages.size());
        assertEquals(OperationType.BEGIN, wire(messages.get(0)).getOperationHeader().getOperation());
        for (int i = 1; i <= 2; i++) {
            CommunicationMessage read = wire(messages.get(i));
            assertEquals(OperationType.READ, read.getOperationHeader().getOperation());
            assertEquals(idents.get(i - 1).getNaturalId(), read.getOperationHeader().getNaturalId());
            assertEquals(idents.get(i - 1).getParameterId(), read.getOperationHeader().getParameterId());
            // READs carry no keys but do carry the whole terminal, and have no data.
            assertKeys(read, 0);
            assertWholeTerminal(read);
            assertFalse(read.hasData());
        }
        assertEquals(OperationType.END, wire(messages.get(3)).getOperationHeader().getOperation());
    }

    @Test
    void writeTransactionFramesEncodedValuesAndFailsWhole() throws Throwable {
        List<CommunicationMessage> messages = builder.getWriteTransactionMessages(List.of(value("a", "x"), value("b", 2.5d)));
        assertEquals(4, messages.size());
        assertEquals(OperationType.BEGIN, wire(messages.get(0)).getOperationHeader().getOperation());
        CommunicationMessage first = wire(messages.get(1));
        assertEquals(OperationType.WRITE, first.getOperationHeader().getOperation());
        assertEquals("a", first.getOperationHeader().getNaturalId());
        assertEquals("x", first.getData().getStringValue());
        assertKeys(first, 0);
        assertWholeTerminal(first);
        assertEquals(2.5d, wire(messages.get(2)).getData().getDoubleValue());
        assertEquals(OperationType.END, wire(messages.get(3)).getOperationHeader().getOperation());

        // A single unsupported value makes the whole call throw, so no partial list is returned.
        assertThrows(DataNotSupported.class,
                () -> builder.getWriteTransactionMessages(List.of(value("a", "x"), value("b", (short) 1))));
    }

    @Test
    void unblockCarriesKeysTerminalAndNaturalId() throws Throwable {
        // UNBLOCK carries the key, the whole terminal and the natural id, but no data.
        CommunicationMessage unblock = wire(builder.generateUnblockMessage(value("pin1", null)));
        assertEquals(OperationType.UNBLOCK, unblock.getOperationHeader().getOperation());
        assertEquals("pin1", unblock.getOperationHeader().getNaturalId());
        assertKeys(unblock, 1);
        assertWholeTerminal(unblock);
        assertFalse(unblock.hasData());
    }

    @Test
    void initCardSendsResetPairsThatReadBack() throws Exception {
        // Passes the pairs as RESET data in a RESET operation. getParameterResetValueInfo is
        // expected to return an equal map.
        Map<String, String> initKeys = new LinkedHashMap<String, String>();
        initKeys.put("k1", "v1");
        initKeys.put("k2", "v2");
        CommunicationMessage reset = wire(builder.generateInitCardMessage(initKeys));
        assertEquals(OperationType.RESET, reset.getOperationHeader().getOperation());
        assertEquals(ParameterType.RESET, reset.getData().getParameterType());
        assertKeys(reset, 1);
        assertWholeTerminal(reset);
        assertEquals(initKeys, builder.getParameterResetValueInfo(reset));
    }

    @Test
    void beginCarriesKeysAndEndDoesNotBothWithUniqueIdOnly() throws Exception {
        CommunicationMessage begin = wire(builder.generateBeginTransactionMessage());
        assertEquals(OperationType.BEGIN, begin.getOperationHeader().getOperation());
        assertKeys(begin, 1);
        CommunicationMessage end = wire(builder.generateEndTransactionMessage());
        assertEquals(OperationType.END, end.getOperationHeader().getOperation());
        assertKeys(end, 0);
        for (CommunicationMessage message : List.of(begin, end)) {
            Operation.TerminalBasicInfo terminal = message.getOperationHeader().getTerminal();
            assertEquals("T-1", terminal.getUniqueid());
            assertFalse(terminal.hasType());
            assertEquals(0, terminal.getVersionsCount());
            assertFalse(terminal.hasItsi());
        }
    }

    @Test
    void rebuildsTerminalFromMessageNamingVersionsByPosition() throws Exception {
        TerminalBasicInfo terminal = builder.getTerminalBasicInfo(wire(builder.generateTerminalConnectedMessage()));
        assertEquals("T-1", terminal.getUniqueId());
        assertEquals("handheld", terminal.getTerminalType());
        assertEquals(List.of("SW1", "SW2", "LANGPACK"), new ArrayList<String>(terminal.getSwVersionsMap().keySet()));
        assertEquals(List.of("1.0", "2.0", "en"), new ArrayList<String>(terminal.getSwVersionsMap().values()));
        assertEquals("SW1", terminal.getPrimarySoftwareFeatureKey());
        assertEquals("262", terminal.getItsi().getMcc());
        assertEquals("5", terminal.getItsi().getMnc());
        assertEquals("1234567", terminal.getItsi().getSsi());
    }

    @Test
    void authenticationKeysAreSharedAndCanBeLeftOut() throws Throwable {
        builder.addTransactionKeys(Map.of("second", "two"));
        Map<String, String> keys = builder.getAuthenticationKeys();
        assertEquals(Map.of("auth", "secret", "second", "two"), keys);
        keys.remove("second");
        assertKeys(wire(builder.generateBeginTransactionMessage()), 1);

        // After setAuthenticationKeys, the builder adds keys straight into the caller's map.
        Map<String, String> own = new LinkedHashMap<String, String>();
        builder.setAuthenticationKeys(own);
        builder.addTransactionKey("auth", "secret");
        assertEquals(Map.of("auth", "secret"), own);
        assertKeys(wire(builder.generateTerminalConnectedMessage()), 1);

        // With a null map, addTransactionKeys does nothing and does not throw. Every message that
        // normally carries keys then goes out with zero.
        builder.setAuthenticationKeys(null);
        builder.addTransactionKeys(Map.of("dropped", "x"));
        assertNull(builder.getAuthenticationKeys());
        assertKeys(wire(builder.generateTerminalConnectedMessage()), 0);
        assertKeys(wire(builder.generateUnblockMessage(value("pin1", null))), 0);
        assertKeys(wire(builder.generateInitCardMessage(Map.of())), 0);
        assertKeys(wire(builder.generateBeginTransactionMessage()), 0);
    }
}
