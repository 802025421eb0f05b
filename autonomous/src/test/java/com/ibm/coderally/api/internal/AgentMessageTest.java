/*
 * Checks that a message built by MessageBuilder reads back through AgentUtils. The wire form is
 * the command name, then each field as "name:(value)", with two spaces after each value.
 */
package com.ibm.coderally.api.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AgentMessageTest {

    @Test
    void builtMessageIsReadBackByAgentUtils() {
        String msg = MessageBuilder.newMessage().setName(AgentConnConstants.COMMAND_AGENT_LISTENER_API)
                .addField("event", "onTimeStep").addField("responseId", "7").addField("json", "{\"x\":1.5}").build();

        // The exact text shows the layout: the command name, a space, then the fields in the order
        // they were added.
        assertEquals("AGENT-LISTENER-API event:(onTimeStep)  responseId:(7)  json:({\"x\":1.5})", msg);
        assertTrue(AgentUtils.isCommand(msg, AgentConnConstants.COMMAND_AGENT_LISTENER_API));
        assertFalse(AgentUtils.isCommand(msg, AgentConnConstants.COMMAND_AGENT_LISTENER_API_RESPONSE));
        // Lookup ignores case: "EVENT" finds the field added as "event".
        assertEquals("onTimeStep", AgentUtils.extractField("EVENT", msg));
        assertEquals("7", AgentUtils.extractField("responseId", msg));
        assertEquals("{\"x\":1.5}", AgentUtils.extractField("json", msg));
        assertNull(AgentUtils.extractField("missing", msg));
    }

    @Test
    void bareCommandMatchesButLongerNameDoesNot() {
        // Spaces before the name and a trailing newline still count as the bare command.
        assertTrue(AgentUtils.isCommand("  IDLE\n", AgentConnConstants.COMMAND_IDLE));
        assertFalse(AgentUtils.isCommand("IDLEX", AgentConnConstants.COMMAND_IDLE));
        // A name that only starts with the wanted command, here followed by "-RESPONSE", is not a
        // match.
        assertFalse(AgentUtils.isCommand("GET-RACE-FULL-DATA-RESPONSE json:({})", AgentConnConstants.COMMAND_GET_RACE_FULL_DATA));
        // A value with no closing parenthesis yields null, not the rest of the text.
        assertNull(AgentUtils.extractField("json", "GET-RACE-FULL-DATA-RESPONSE json:({unterminated"));
    }
}
