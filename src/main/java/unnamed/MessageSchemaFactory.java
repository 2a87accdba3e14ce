/*
 * Builds a serialization Schema for a generated message class from the MessageInfo its factory
 * returns. Types using message-set wire format get a MessageSetSchema. All others get a
 * MessageSchema assembled from lite helper schemas, with the extension schema chosen by the
 * message syntax.
 */
package unnamed;

public final class MessageSchemaFactory implements SchemaFactory {
    public static final MessageInfoFactory DEFAULT_FACTORY = new EmptyMessageInfoFactory();

    public final MessageInfoFactory messageInfoFactory;

    public MessageSchemaFactory() {
        // The default factory combines the generated-message factory with the shared empty
        // factory.
        this(new CompositeMessageInfoFactory(GeneratedMessageInfoFactory.getInstance(), DEFAULT_FACTORY));
    }

    public MessageSchemaFactory(MessageInfoFactory factory) {
        // A null factory is rejected at construction, and the check's message names it.
        messageInfoFactory = Checks.checkNotNull(factory, "messageInfoFactory");
    }

    @Override
    public final <T> Schema<T> createSchema(Class<T> messageType) {
        SchemaUtil.requireGeneratedMessage(messageType);
        MessageInfo messageInfo = messageInfoFactory.messageInfoFor(messageType);
        if (messageInfo.isMessageSetWireFormat()) {
            return MessageSetSchema.newSchema(SchemaUtil.unknownFieldSchema(), ExtensionSchemas.lite(), messageInfo.getDefaultInstance());
        }
        NewInstanceSchema instanceSchema = NewInstanceSchemas.lite();
        ListFieldSchema listSchema = ListFieldSchemas.lite();
        UnknownFieldSchema unknownSchema = SchemaUtil.unknownFieldSchema();
        ExtensionSchema extensionSchema;
        // proto3 messages carry no extensions
        switch (messageInfo.getSyntax()) {
            case PROTO3:
                extensionSchema = null;
                break;
            default:
                // Every syntax other than PROTO3 lands here and keeps the lite extension schema.
                extensionSchema = ExtensionSchemas.lite();
                break;
        }
        return MessageSchema.newSchema(messageType, messageInfo, instanceSchema, listSchema, unknownSchema, extensionSchema, MapFieldSchemas.lite());
    }
}
