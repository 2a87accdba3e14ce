/*
 * Defines a message holding a list of items and plugs it into the BillingPeriod runtime through
 * one shared default instance, registered in the static block. The runtime calls dynamicMethod
 * with an operation number. MethodSwitchMap.methodIndex turns that number into a case: a new
 * instance, a Builder, schema info, the default instance, or a parser that is built on first
 * request and then reused. The items field starts as BillingPeriod.emptyProtoList(), and the two
 * getters only read it.
 */
package unnamed;

import java.util.List;

public final class ItemListMessage extends
        BillingPeriod implements
        id0 {
    private static final ItemListMessage DEFAULT_INSTANCE;
    private static volatile SchemaParser parser;

    private ProtoList items = BillingPeriod.emptyProtoList();

    static {
        // Built and registered once when the class loads, so both static getters always return
        // this same object.
        DEFAULT_INSTANCE = new ItemListMessage();
        BillingPeriod.registerDefaultInstance(ItemListMessage.class,
                DEFAULT_INSTANCE);
    }

    public static ItemListMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static ItemListMessage emptyInstance() {
        return DEFAULT_INSTANCE;
    }

    public final List getItemsList() {
        return this.items;
    }

    public final int getItemsCount() {
        return this.items.size();
    }

    // Answers the message runtime: new instance, builder, schema info, default instance, parser, init state
    @Override
    public final Object dynamicMethod(final int method, final Object arg0, final Object arg1) {
        // The lookup index is method - 1, so operation numbers start at 1; any case not listed
        // throws UnsupportedOperationException.
        switch (MethodSwitchMap.methodIndex[method - 1]) {
            case 1:
                return new ItemListMessage();
            case 2:
                return new ItemListMessage.Builder(null);
            case 3:
                final Object[] objects = new Object[]{"", SurveyMessage.class};
                return BillingPeriod.newMessageInfo(DEFAULT_INSTANCE, "", objects);
            case 4:
                return DEFAULT_INSTANCE;
            case 5:
                // Double-checked locking: the volatile read skips the lock once a parser exists,
                // and the second read inside the lock stops two threads from each creating one.
                SchemaParser result = parser;

                if (result == null) {
                    synchronized (ItemListMessage.class) {
                        result = parser;

                        if (result == null) {
                            result = new BillingPeriod.DefaultInstanceParser(DEFAULT_INSTANCE);
                            parser = result;
                        }
                    }
                }

                return result;
            case 6:
                return (byte) 1;
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static final class Builder extends
            BillingPeriod.BaseBuilder implements
            id0 {
        public Builder() {
            super(ItemListMessage.getDefaultInstance());
        }

        /**
         * The argument is ignored; this overload lets case 2 pass null.
         */
        public Builder(MethodSwitchMap switchMap) {
            this();
        }

    }
}
