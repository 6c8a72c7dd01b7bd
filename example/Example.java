// Builds a write transaction for one terminal, sends each message through its wire form and reads
// the values back.
import com.eads.data.infomodel.terminalmanagement.ParameterValueInfo;
import com.eads.plugins.Itsi;
import com.eads.plugins.TerminalBasicInfo;
import com.pribedor.generic.communication.Builder;
import com.pribedor.generic.communication.protos.GenericCommunication.CommunicationMessage;
import java.util.List;

public class Example {

    /**
     * Throws Throwable so that a parse error or a rejected value from Builder simply ends the run.
     */
    public static void main(String[] args) throws Throwable {
        TerminalBasicInfo terminal = new TerminalBasicInfo();
        terminal.setUniqueId("terminal-1");
        terminal.setSwVersion("SW1", "1.2.0");
        terminal.setSwVersion("SW2", "3.4.1");
        // The arguments are ssi, mnc, mcc in that order, so 262 is the mcc and 5 the mnc.
        terminal.setItsi(new Itsi(1234567L, (short) 5, (short) 262));

        Builder builder = new Builder();
        builder.setTerminal(terminal);
        // Not every message carries this key: BEGIN has it, while each WRITE goes out without
        // keys.
        builder.addTransactionKey("operator", "key-1");

        ParameterValueInfo volume = new ParameterValueInfo();
        volume.setNaturalId("volume");
        volume.setParameterId("p-volume");
        volume.setValue(7);
        ParameterValueInfo alias = new ParameterValueInfo();
        alias.setNaturalId("alias");
        alias.setParameterId("p-alias");
        alias.setValue("Unit 12");

        // The values are framed as BEGIN, one WRITE per value in list order, then END, so this
        // loop sees four messages.
        for (CommunicationMessage message : builder.getWriteTransactionMessages(List.of(volume, alias))) {
            // Parsing the serialized bytes shows what a receiver would get.
            CommunicationMessage received = CommunicationMessage.parseFrom(message.toByteArray());
            System.out.print(received.getOperationHeader().getOperation());
            if (received.hasData()) {
                // Only messages with data are decoded; 7 comes back as an Integer and "Unit 12" as
                // a String.
                ParameterValueInfo value = Builder.getParameterValueInfo(received);
                System.out.print(" " + value.getNaturalId() + " = " + value.getValue());
            }
            System.out.println();
        }
    }
}
