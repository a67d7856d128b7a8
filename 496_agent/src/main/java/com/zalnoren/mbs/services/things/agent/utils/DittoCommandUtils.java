/*
 * Builds Ditto protocol adaptables for the agent to send: twin modify and delete commands on a
 * thing path, and live messages addressed to a feature's outbox. All methods are static and keep
 * no state. The live-message methods share getLiveMessage for the topic and
 * getJsonPointerOutboxMessage for the payload path. Both errorResponse variants use
 * addErrorMessagePayload, which turns any Throwable into a ThingsException JSON body with its
 * status. Twin commands get a random correlation id, while responses carry the caller's
 * correlation id so the reply can be matched to its request.
 */
package com.zalnoren.mbs.services.things.agent.utils;

import com.zalnoren.mbs.services.things.agent.exceptions.ThingsException;
import com.zalnoren.mbs.services.things.agent.exceptions.ThingsExceptionFactory;

import org.eclipse.ditto.base.model.common.HttpStatus;
import org.eclipse.ditto.base.model.headers.DittoHeaderDefinition;
import org.eclipse.ditto.base.model.headers.DittoHeaders;
import org.eclipse.ditto.base.model.headers.DittoHeadersBuilder;
import org.eclipse.ditto.base.model.headers.contenttype.ContentType;
import org.eclipse.ditto.json.JsonPointer;
import org.eclipse.ditto.json.JsonValue;
import org.eclipse.ditto.protocol.Adaptable;
import org.eclipse.ditto.protocol.Payload;
import org.eclipse.ditto.protocol.PayloadBuilder;
import org.eclipse.ditto.protocol.ProtocolFactory;
import org.eclipse.ditto.protocol.TopicPath;
import org.eclipse.ditto.things.model.ThingId;

/**
 * A utility class that facilitates the creation of Ditto command adaptables.
 *
 */
public class DittoCommandUtils {
	/**
	 * Throwing instead of only being private also blocks creation through reflection.
	 */
	private DittoCommandUtils() {
		throw new AssertionError("Utility class cannot be instantiated.");
	}

	/**
	 * Builds a twin modify command that sets value at the pointer path, e.g. "/attributes/x";
	 * thingId must be a valid Ditto thing id of the form namespace:name or ThingId.of throws.
	 */
	public static Adaptable modify(String thingId, String path, JsonValue value) {
		ThingId id = ThingId.of(thingId);
		TopicPath tp = ProtocolFactory.newTopicPathBuilder(id).twin().commands().modify().build();
		// Response-required is false, so no reply is expected; the random correlation id still
		// lets the command be traced.
		DittoHeaders dh = DittoHeaders.newBuilder().randomCorrelationId()
				.putHeader(DittoHeaderDefinition.RESPONSE_REQUIRED.getKey(), "false").build();
		Payload pl = Payload.newBuilder(JsonPointer.of(path)).withValue(value).build();
		return Adaptable.newBuilder(tp).withHeaders(dh).withPayload(pl).build();
	}

	/**
	 * Same shape as modify, but the delete topic and a payload with only a path remove whatever
	 * lies at that pointer on the twin.
	 */
	public static Adaptable delete(String thingId, String path) {
		ThingId id = ThingId.of(thingId);
		TopicPath tp = ProtocolFactory.newTopicPathBuilder(id).twin().commands().delete().build();
		DittoHeaders dh = DittoHeaders.newBuilder().randomCorrelationId()
				.putHeader(DittoHeaderDefinition.RESPONSE_REQUIRED.getKey(), "false").build();
		Payload pl = Payload.newBuilder(JsonPointer.of(path)).build();
		return Adaptable.newBuilder(tp).withHeaders(dh).withPayload(pl).build();
	}

	/**
	 * Fire-and-forget live message from the feature's outbox; unlike the twin commands, no
	 * correlation id is set here, and the content type is declared as JSON.
	 */
	public static Adaptable outboxMessage(String thingId, String featureId, String subject, JsonValue value) {
		TopicPath topicPath = getLiveMessage(thingId, subject);
		DittoHeaders headers = DittoHeaders.newBuilder()
				.putHeader(DittoHeaderDefinition.RESPONSE_REQUIRED.getKey(), "false")
				.contentType(ContentType.APPLICATION_JSON).build();
		Payload pb = Payload.newBuilder(getJsonPointerOutboxMessage(subject, featureId)).withValue(value).build();
		return Adaptable.newBuilder(topicPath).withHeaders(headers).withPayload(pb).build();
	}

	/**
	 * Success reply to a live message; correlationId must be the one from the incoming request so
	 * the caller can pair the reply with it.
	 */
	public static Adaptable okResponse(String subject, String correlationId, String thingId, String featureId,
			JsonValue result) {
		TopicPath tp = getLiveMessage(thingId, subject);
		DittoHeadersBuilder<?, ?> dittoHeadersBuilder = DittoHeaders.newBuilder().correlationId(correlationId);
		PayloadBuilder pb = Payload.newBuilder(getJsonPointerOutboxMessage(subject, featureId));
		// A null reference and a JSON null both give 204 No Content with no value and no content
		// type; anything else passes through DittoUtils.toJsonValue and goes out as 200 OK with
		// JSON content type.
		if (result == null || result.isNull()) {
			pb.withStatus(HttpStatus.NO_CONTENT);
		} else {
			dittoHeadersBuilder.contentType(ContentType.APPLICATION_JSON);
			pb.withValue(DittoUtils.toJsonValue(result)).withStatus(HttpStatus.OK);
		}
		return Adaptable.newBuilder(tp).withHeaders(dittoHeadersBuilder.build()).withPayload(pb.build()).build();
	}

	public static Adaptable errorResponse(String subject, String correlationId, String thingId, String featureId,
			Throwable result) {
		// Builds the same topic as getLiveMessage, inline.
		TopicPath tp = ProtocolFactory.newTopicPathBuilder(ThingId.of(thingId)).live().messages().subject(subject)
				.build();
		DittoHeaders dittoHeaders = DittoHeaders.newBuilder().correlationId(correlationId)
				.contentType(ContentType.APPLICATION_JSON).build();
		PayloadBuilder pb = Payload.newBuilder(getJsonPointerOutboxMessage(subject, featureId));
		addErrorMessagePayload(pb, result);
		return Adaptable.newBuilder(tp).withHeaders(dittoHeaders).withPayload(pb.build()).build();
	}

	/**
	 * Used when the request's topic and path are already at hand: the reply reuses the topic and
	 * mirrors the path, e.g. "/features/f1/inbox/messages/run" becomes
	 * "/features/f1/outbox/messages/run". Every inbox segment is replaced, and a path without one
	 * is used as it is.
	 */
	public static Adaptable errorResponse(TopicPath topic, String correlationId, String path, Throwable result) {
		DittoHeaders dh = DittoHeaders.newBuilder().correlationId(correlationId)
				.contentType(ContentType.APPLICATION_JSON).build();
		PayloadBuilder pb = Payload.newBuilder(JsonPointer.of(path.replace("/inbox/messages/", "/outbox/messages/")));
		addErrorMessagePayload(pb, result);
		return Adaptable.newBuilder(topic).withHeaders(dh).withPayload(pb.build()).build();
	}

	/**
	 * A Throwable that is not already a ThingsException is wrapped by newMessageExecutionFailed,
	 * so the payload always holds a ThingsException's JSON and the status it reports.
	 */
	private static void addErrorMessagePayload(PayloadBuilder pb, Throwable result) {
		ThingsException e = null;
		if (result instanceof ThingsException) {
			e = (ThingsException) result;
		} else {
			e = ThingsExceptionFactory.newMessageExecutionFailed(result);
		}
		pb.withValue(e.toJson()).withStatus(e.getStatus());
	}

	private static TopicPath getLiveMessage(String thingId, String subject) {
		ThingId id = ThingId.of(thingId);
		return ProtocolFactory.newTopicPathBuilder(id).live().messages().subject(subject).build();
	}

	/**
	 * Plain concatenation with no escaping, so a subject "a/b" yields
	 * "/features/f1/outbox/messages/a/b", one pointer level deeper.
	 */
	private static JsonPointer getJsonPointerOutboxMessage(String subject, String featureId) {
		return JsonPointer.of("/features/" + featureId + "/outbox/messages/" + subject);
	}
}
