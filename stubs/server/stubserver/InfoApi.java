// Stand-in replacement of the app's server (not the original): information and support - the news
// types, the FAQ, and the questionnaires (list, questions, answers, the follow-up questionnaire a
// screen offers afterwards). News, banners and web links are HomeApi's.
package stubserver;

import static stubserver.Call.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Call.Reply;
import stubserver.StubServer.Access;

final class InfoApi {
    static final String DETAIL = "questionnaire/detail/";
    static final String RANDOM = "questionnaire/random/";

    private InfoApi() {
    }

    static void register(StubServer s) {
        s.on("common/newsType", Access.CLIENT, c -> Reply.ok(list(c, "newsTypes")));
        s.on("common/qa", Access.CLIENT, c -> Reply.ok(list(c, "qa")));
        s.on("questionnaire/all", Access.MEMBER, InfoApi::all);
        s.onPrefix(DETAIL, Access.MEMBER, InfoApi::detail);
        s.on("questionnaire/answer", Access.MEMBER, InfoApi::answer);
        s.onPrefix(RANDOM, Access.MEMBER, InfoApi::random);
    }

    private static JSONArray list(Call c, String key) {
        JSONArray a = c.store.info.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    /** The answers members sent: {userID, questionnaireId, questionId, ansId, ans, time}. */
    static JSONArray answers(Store store) {
        if (store.info.optJSONArray("answers") == null) {
            Call.set(store.info, "answers", new JSONArray());
        }
        return store.info.optJSONArray("answers");
    }

    static boolean answered(Call c, String questionnaireId) {
        JSONArray a = answers(c.store);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (c.member().userID.equals(o.optString("userID")) && questionnaireId.equals(o.optString("questionnaireId"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject questionnaire(Call c, String id) {
        for (JSONObject q : Store.objects(list(c, "questionnaires"))) {
            if (id.equals(q.optString("questionnaireId"))) {
                return q;
            }
        }
        return null;
    }

    /** What the list and the offer show of a questionnaire (its questions come with detail). */
    private static JSONObject summary(JSONObject q) {
        JSONObject o = Store.shown(q);
        o.remove("questions");
        return o;
    }

    /** The questionnaires open now that the member has not answered yet. */
    static Reply all(Call c) {
        JSONArray data = new JSONArray();
        for (JSONObject q : Store.objects(list(c, "questionnaires"))) {
            if (Store.active(q) && !answered(c, q.optString("questionnaireId"))) {
                data.put(summary(q));
            }
        }
        return Reply.ok(data);
    }

    /** The questions of one questionnaire, each with its options ("details"). */
    static Reply detail(Call c) {
        JSONObject q = questionnaire(c, c.tail(DETAIL).replaceAll("[/?].*$", ""));
        if (q == null || !Store.active(q)) {
            return Reply.code(9999, "查無此問卷或已結束", null);
        }
        return Reply.ok(q.optJSONArray("questions"));
    }

    private static JSONObject question(JSONObject q, String questionId) {
        for (JSONObject question : Store.objects(q.optJSONArray("questions"))) {
            if (questionId.equals(question.optString("questionId"))) {
                return question;
            }
        }
        return null;
    }

    /**
     * Records the answers [{questionnaireId, questionId, userId, ansId, ans}]: every required
     * question answered, each option one of that question's; a questionnaire is answered once.
     */
    static Reply answer(Call c) {
        JSONArray sent = c.params.optJSONArray("answers");
        if (sent == null || sent.length() == 0) {
            return Reply.code(9999, "請填寫問卷", null);
        }
        JSONObject q = questionnaire(c, sent.optJSONObject(0).optString("questionnaireId"));
        if (q == null || !Store.active(q)) {
            return Reply.code(9999, "查無此問卷或已結束", null);
        }
        if (answered(c, q.optString("questionnaireId"))) {
            return Reply.code(9999, "您已填寫過此問卷，感謝您的參與。", null);
        }
        JSONArray rows = new JSONArray();
        for (JSONObject a : Store.objects(sent)) {
            JSONObject question = question(q, a.optString("questionId"));
            if (question == null || !q.optString("questionnaireId").equals(a.optString("questionnaireId"))) {
                return Reply.code(9999, "問卷資料有誤", null);
            }
            String ansId = a.optString("ansId");
            if (!ansId.isEmpty() && !hasOption(question, ansId)) {
                return Reply.code(9999, "問卷資料有誤", null);
            }
            rows.put(obj("userID", c.member().userID, "questionnaireId", q.optString("questionnaireId"),
                    "questionId", a.optString("questionId"), "ansId", ansId, "ans", a.optString("ans"), "time", Store.now()));
        }
        for (JSONObject question : Store.objects(q.optJSONArray("questions"))) {
            if ("1".equals(question.optString("required")) && !answers(rows, question.optString("questionId"))) {
                return Reply.code(9999, "「" + question.optString("title") + "」為必填", null);
            }
        }
        for (int i = 0; i < rows.length(); i++) {
            answers(c.store).put(rows.opt(i));
        }
        RewardApi.questionnaireAnswered(c.store, c.member().userID, q.optString("questionnaireId"));
        int reward = q.optInt("rewardPoint");
        return Reply.ok(obj("questionnaireId", q.optString("questionnaireId"), "rewardPoint", reward,
                "RandomType", q.optString("RandomType")));
    }

    private static boolean hasOption(JSONObject question, String ansId) {
        for (JSONObject d : Store.objects(question.optJSONArray("details"))) {
            if (ansId.equals(d.optString("id"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean answers(JSONArray rows, String questionId) {
        for (JSONObject r : Store.objects(rows)) {
            if (questionId.equals(r.optString("questionId")) && !(r.optString("ans").isEmpty() && r.optString("ansId").isEmpty())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The questionnaire offered after a flow (path: its slot, e.g. "7", or "8/<type>"), when one
     * is set for that slot and the member has not answered it; else data "".
     */
    static Reply random(Call c) {
        String slot = c.tail(RANDOM).replaceAll("\\?.*$", "");
        JSONObject slots = c.store.info.optJSONObject("randomQuestionnaires");
        String id = slots == null ? "" : slots.optString(slot, slots.optString(slot.replaceAll("/.*$", "")));
        JSONObject q = questionnaire(c, id);
        if (q == null || !Store.active(q) || answered(c, id)) {
            return Reply.ok("");
        }
        JSONObject offer = summary(q);
        Call.set(offer, "RandomType", slot.replace("/", ""));
        return Reply.ok(offer);
    }
}
