/*
 * Immutable configuration message built on ProtoMessageBase. It has a registered default instance,
 * presence bits for optional sub-messages, list fields that are replaced through mutableCopyOf
 * before writes, and a Builder that changes a working message. ProtoMessageBase drives creation,
 * schema lookup and parsing through dispatchMethod.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class ProtoConfigMessage extends ProtoMessageBase implements ProtoMessageOrBuilder {

    /**
     * Shared empty instance that seeds every Builder and backs the parser and the default lookups.
     * The static block registers it, and that block runs after this initializer.
     */
    private static final ProtoConfigMessage DEFAULT_INSTANCE = new ProtoConfigMessage();

    /**
     * Volatile, so the double-checked lazy set-up in dispatchMethod publishes a fully built
     * parser.
     */
    private static volatile SchemaParser PARSER;
    /**
     * Presence bits read by the has methods: 0x1 header, 0x2 timestamp, 0x80 extra and 0x200
     * detail. For example, 0x81 means header and extra are set, while timestamp and detail are
     * not.
     */
    private int bitField0;

    private long timestamp_;

    private ConfigHeader headerMessage_;
    private ConfigDetail detailMessage_;
    private ConfigFooter footerMessage_;
    private ConfigExtra extraMessage_;

    private String name_ = "";

    /**
     * Repeated fields start as emptyProtoList results. setItem checks isModifiable before it
     * writes.
     */
    private ProtoList itemsA_ = emptyProtoList();
    private ProtoList items_ = emptyProtoList();
    private ProtoList itemsB_ = emptyProtoList();

    private String label_ = "";

    private ProtoList itemsC_ = emptyProtoList();

    private ProtoList itemsD_ = emptyProtoList();

    private boolean enabled_;
    private int count_;
    private String code_ = "";
    private String codeAlt_ = "";

    public static void clearItemsB(ProtoConfigMessage message) {
        message.clearItemsBList();
    }

    public static void setItemStatic(ProtoConfigMessage message, int index, ConfigItem item) {
        message.setItem(index, item);
    }

    public static Builder newBuilder() {
        // The builder comes from the default instance through the base class's createBuilder.
        return ((Builder)ProtoConfigMessage.DEFAULT_INSTANCE.createBuilder());
    }

    public static ProtoConfigMessage getDefaultInstance() {
        return ProtoConfigMessage.DEFAULT_INSTANCE;
    }

    public static ProtoConfigMessage getDefaultInstanceAlt() {
        return ProtoConfigMessage.DEFAULT_INSTANCE;
    }

    public final ConfigItem getItem(int index) {
        return (ConfigItem)this.items_.get(index);
    }

    public final void setItem(int index, ConfigItem item) {
        // Dereferencing item makes a null argument throw NullPointerException before the list is
        // touched.
        item.getClass();
        ProtoList items = this.items_;
        // A list that reports itself as not modifiable is replaced with the result of
        // mutableCopyOf before the write.
        if (!items.isModifiable()) {
            this.items_ = ProtoMessageBase.mutableCopyOf(items);
        }
        // set replaces an existing element, so index must already lie between 0 and getItemCount
        // minus 1.
        this.items_.set(index, item);
    }

    public final int getItemCount() {
        return this.items_.size();
    }

    public final long getTimestamp() {
        return this.timestamp_;
    }

    public final ConfigHeader getHeaderMessage() {
        // A missing header yields the header type's default instance rather than null.
        // hasHeaderMessage, which reads the bit, tells a missing header apart.
        ConfigHeader header = this.headerMessage_;
        return header == null ? ConfigHeader.getDefaultInstance() : header;
    }

    public final ConfigFooter getFooterMessage() {
        ConfigFooter footer = this.footerMessage_;
        return footer == null ? ConfigFooter.getDefaultInstance() : footer;
    }

    public final String getName() {
        return this.name_;
    }

    public final String getCode() {
        return this.code_;
    }

    public final List getItemsB() {
        // Returns the internal list directly; the Builder wraps these lists in unmodifiable views.
        return this.itemsB_;
    }

    public final List getItemsD() {
        return this.itemsD_;
    }

    public final List getItemsC() {
        return this.itemsC_;
    }

    public final List getItemsA() {
        return this.itemsA_;
    }

    public final boolean isEnabled() {
        return this.enabled_;
    }

    public final boolean hasExtraMessage() {
        return (this.bitField0 & 0x80) != 0;
    }

    public final boolean hasTimestamp() {
        return (this.bitField0 & 2) != 0;
    }

    public final boolean hasDetailMessage() {
        return (this.bitField0 & 0x200) != 0;
    }

    public final boolean hasHeaderMessage() {
        return (this.bitField0 & 1) != 0;
    }

    public final void clearItemsBList() {
        // Replaces the list reference rather than clearing the list in place, so this method
        // leaves any list already handed out unchanged.
        this.itemsB_ = emptyProtoList();
    }

    public final int getItemsCCount() {
        return this.itemsC_.size();
    }

    @Override
    public final Object dispatchMethod(int method, Object arg0, Object arg1) {
        // method must be 1 or more. It is mapped through the ordinal table to cases 1 to 7, and
        // any other mapped value throws UnsupportedOperationException.
        switch(EnumOrdinalMap.ordinalMap[method - 1]) {
            case 1: {
                return new ProtoConfigMessage();
            }
            case 2: {
                return new Builder(((EnumOrdinalMap)null));
            }
            case 3: {
                // Field table passed to newMessageInfo together with the default instance.
                Object[] objects = {"", "", "", "", "", ConfigEntry.class, "", ConfigItem.class, "", ConfigElement.class, "", "", "", ConfigRecord.class, "", ConfigValue.class, "", "", "", "", "", ""};
                return ProtoMessageBase.newMessageInfo(ProtoConfigMessage.DEFAULT_INSTANCE, "", objects);
            }
            case 4: {
                return ProtoConfigMessage.DEFAULT_INSTANCE;
            }
            case 5: {
                // Double-checked locking: the volatile field is read once without a lock, and only
                // a null result is checked again under the class lock. At most one LazyParser is
                // ever published.
                SchemaParser parser = ProtoConfigMessage.PARSER;
                if(parser == null) {
                    synchronized(ProtoConfigMessage.class) {
                        SchemaParser lockedParser = ProtoConfigMessage.PARSER;
                        if(lockedParser == null) {
                            lockedParser = new ProtoMessageBase.LazyParser(ProtoConfigMessage.DEFAULT_INSTANCE);
                            ProtoConfigMessage.PARSER = lockedParser;
                        }
                        return lockedParser;
                    }
                }
                return parser;
            }
            case 6: {
                // Returns the constant 1, boxed as a Byte.
                return (byte)1;
            }
            case 7: {
                return null;
            }
            default: {
                throw new UnsupportedOperationException();
            }
        }
    }

    static {
        ProtoMessageBase.registerDefaultInstance(ProtoConfigMessage.class, ProtoConfigMessage.DEFAULT_INSTANCE);
    }

    public static final class Builder extends ProtoMessageBase.GeneratedBuilder implements ProtoMessageOrBuilder {
        public Builder() {
            // Every builder starts from the shared default instance.
            super(ProtoConfigMessage.DEFAULT_INSTANCE);
        }

        public final int getItemCountBuilder() {
            return ((ProtoConfigMessage)this.message).getItemCount();
        }

        public final ConfigItem getItemBuilder(int index) {
            return ((ProtoConfigMessage)this.message).getItem(index);
        }

        public final Builder setItemBuilder(int index, ConfigItem.Builder itemBuilder) {
            this.ensureMutable();
            // Builds the item and replaces the element at index, which must already exist.
            ProtoConfigMessage.setItemStatic(((ProtoConfigMessage)this.message), index, (ConfigItem)(((ProtoMessageBase)itemBuilder.build())));
            return this;
        }

        public final Builder clearItemsBuilder() {
            this.ensureMutable();
            ProtoConfigMessage.clearItemsB(((ProtoConfigMessage)this.message));
            return this;
        }

        public final String getCodeBuilder() {
            return ((ProtoConfigMessage)this.message).getCode();
        }

        public final List getItemsBList() {
            // Read-only view over the message's current list.
            return Collections.unmodifiableList(((ProtoConfigMessage)this.message).getItemsB());
        }

        public final List getItemsDList() {
            return Collections.unmodifiableList(((ProtoConfigMessage)this.message).getItemsD());
        }

        /**
         * The argument is ignored; dispatchMethod uses this constructor with null.
         */
        public Builder(EnumOrdinalMap ordinalMap) {
            this();
        }
    }

}
