/*
 * Exercises the question and FAQ pages against the fake server: paging of the question list,
 * asking and editing, the detail screen's buttons, and FAQ text given as HTML. qaList opens
 * MainActivity on page 2, the question list, and detail builds a screen from a question parsed
 * straight from the server.
 */
package org.quavemex.android;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.quavemex.android.activity.ActivityFAQDetail;
import org.quavemex.android.activity.ActivityQaAdd;
import org.quavemex.android.activity.ActivityQaDetail;
import org.quavemex.android.activity.MainActivity;
import org.quavemex.android.model.QA;
import org.quavemex.android.utils.JsonParser;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class QaTest extends AppTest {

    private ListView qaList() throws Exception {
        login("demo");
        return listIn(launch(MainActivity.class, new Intent().putExtra("page", 2)));
    }

    @Test
    public void qaListPagesToAnEmptyPageAndRefreshes() throws Exception {
        // Adds ten copies of the first question with qIDs 100 to 109; the test then expects 13 in
        // all, served as 10 on page 1, 3 on page 2 and none on page 3.
        for (int i = 0; i < 10; i++)
            server.questions.put(new JSONObject(server.questions.getJSONObject(0).toString()).put("qID", "" + (100 + i)));
        ListView list = qaList();
        await(() -> list.getCount() >= 10);
        int before = server.requests.size();
        refresh(list);
        await(() -> list.getCount() >= 10);
        awaitRequests(before + 1);
        // A refresh reloads page 1 in place of the list, so the count stays at exactly 10 rather
        // than growing.
        assertEquals(10, list.getCount());
        scrollUntil(list, () -> list.getCount() == 13 && server.requests.contains("GET /api/v1/question?page=3"));
        awaitRequests(before + 3);
        // Exactly three requests follow, pages 1 to 3 in order, so no further page is asked for
        // after the empty one.
        assertEquals(Arrays.asList("GET /api/v1/question?page=1", "GET /api/v1/question?page=2",
                "GET /api/v1/question?page=3"), server.requests.subList(before, server.requests.size()));
        // After one question is removed on the server, a refresh and scroll must settle at 12 and
        // ask for page 1 again.
        server.questions.remove(0);
        before = server.requests.size();
        refresh(list);
        scrollUntil(list, () -> list.getCount() == 12);
        assertTrue(server.requests.subList(before, server.requests.size()).contains("GET /api/v1/question?page=1"));
    }

    @Test
    public void askAndEditQuestion() throws Exception {
        login("demo");
        ActivityQaAdd ask = launch(ActivityQaAdd.class, null);
        type(root(ask), R.id.edt_detail, "Without a title");
        click(root(ask), R.id.btnNext);
        Thread.sleep(200);
        // Only the one request made before the form was used is logged, so a question without a
        // title is not sent.
        assertTrue(server.requests.size() == 1);
        type(root(ask), R.id.edt_name, "Where is my office?");
        click(root(ask), R.id.btnNext);
        Intent back = awaitStarted();
        assertEquals(2, back.getIntExtra("page", 0));
        // After posting, the form returns to the question page with CLEAR_TOP, and the new
        // question heads a list of 4.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        ListView list = listIn(launch(MainActivity.class, back));
        await(() -> list.getCount() == 4);
        QA asked = (QA) list.getItemAtPosition(0);
        assertEquals("Where is my office?", asked.title);

        // Passing the question as the model extra opens the form for editing, which updates that
        // qID on the server.
        ActivityQaAdd edit = launch(ActivityQaAdd.class, new Intent().putExtra("model", asked));
        type(root(edit), R.id.edt_name, "Which office is nearest?");
        click(root(edit), R.id.btnNext);
        awaitStarted();
        assertEquals("Which office is nearest?", find(server.questions, "qID", asked.qID).getString("title"));
    }

    private ActivityQaDetail detail(String id) throws Exception {
        QA qa = JsonParser.parseQA2(http("question/" + id));
        return launch(ActivityQaDetail.class, new Intent().putExtra("model", qa));
    }

    @Test
    public void questionDetailAnswerEditAndCancel() throws Exception {
        login("demo");
        // Question 3 shows its answer, an edit button and no cancel button, and question 2 shows
        // no edit button. Question 1 shows the edit button, and its cancel deletes it on the
        // server.
        ActivityQaDetail answered = detail("3");
        await(() -> text(root(answered), R.id.tv_answer).startsWith("Contact your provider"));
        assertEquals(View.VISIBLE, answered.findViewById(R.id.btnEdit).getVisibility());
        assertEquals(View.GONE, answered.findViewById(R.id.btnCancel).getVisibility());
        click(root(answered), R.id.btnEdit);
        assertEquals(ActivityQaAdd.class.getName(), nextStarted().getComponent().getClassName());

        ActivityQaDetail review = detail("2");
        assertEquals(View.GONE, review.findViewById(R.id.btnEdit).getVisibility());
        ActivityQaDetail fresh = detail("1");
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.btnEdit).getVisibility());
        click(root(fresh), R.id.btnCancel);
        await(fresh::isFinishing);
        assertNull(find(server.questions, "qID", "1"));
    }

    @Test
    public void faqListAndFormattedDetail() throws Exception {
        login("demo");
        ListView list = listIn(launch(MainActivity.class, new Intent().putExtra("page", 3)));
        await(() -> list.getAdapter() != null && list.getCount() == 3);
        // FAQ list items are the titles themselves, compared with the server's second entry.
        assertEquals(server.faq.getJSONObject(1).getString("title"), list.getItemAtPosition(1));
        list.performItemClick(null, 0, 0);
        ActivityFAQDetail detail = launch(ActivityFAQDetail.class, nextStarted());
        CharSequence shown = ((android.widget.TextView) detail.findViewById(R.id.tv_detail)).getText();
        // The detail must render the HTML bold tag as a StyleSpan rather than show it as text.
        assertFalse(shown.toString().contains("<b>"));
        assertTrue(((Spanned) shown).getSpans(0, shown.length(), StyleSpan.class).length > 0);
    }
}
