/*
 * Calls the migration endpoint through MockMvc and then inspects FORM_FIELD directly with
 * JdbcTemplate. Each test stores panel rows whose options hold nested field definitions, calls the
 * endpoint once, and checks the response state and the rows left behind. Nested fields are
 * expected to become rows of their own, each pointing to its container through PARENT_ID_. Column
 * lists are expected to hold the new ids. Rows are looked up by NAME_ because rewritten rows get
 * new ids.
 */
package com.lc.ibps.form.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

import com.jayway.jsonpath.JsonPath;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;

/**
 * Runs the migration endpoint against the MariaDB of application.properties; every test starts
 * from an empty FORM_FIELD table and leaves it empty.
 */
@SpringBootTest
@AutoConfigureMockMvc
class DataFormatHandleProviderTest {
	@Autowired
	private MockMvc mockMvc;
	@Autowired
	private JdbcTemplate jdbcTemplate;

	@BeforeEach
	@AfterEach
	void emptyTable() {
		jdbcTemplate.update("DELETE FROM FORM_FIELD");
	}

	@Test
	void movesNestedFieldsOfCollapseAndStepsIntoRowsOfTheirOwn() throws Exception {
		// The collapse panel's single column holds a plain field, a grid that wraps one field, a
		// table with two column fields, and an empty grid and an empty table, so both containers
		// and empty columns are covered.
		insert("c1", "f1", "collapse", "{\"columns\":[{\"span\":24,\"name\":\"p1\",\"label\":\"P1\",\"fields\":["
				+ field("text1", "text", "{}") + ","
				+ field("grid1", "grid", "{\"columns\":[{\"span\":12,\"fields\":[" + field("inGrid", "text", "{}") + "]}]}") + ","
				+ field("table1", "table", "{\"columns\":[" + field("col1", "text", "{}") + "," + field("col2", "number", "{}") + "]}") + ","
				+ field("emptyGrid", "grid", "{\"columns\":[]}") + "," + field("emptyTable", "table", "{\"columns\":[]}")
				+ "]}]}");
		// The second step has no fields; both steps' checked flags must survive the rewrite.
		insert("s1", "f2", "steps", "{\"columns\":[{\"name\":\"st1\",\"checked\":true,\"fields\":[" + field("inStep", "text", "{}")
				+ "]},{\"name\":\"st2\",\"checked\":false,\"fields\":[]}]}");

		assertEquals(200, (int) JsonPath.read(call(), "$.state"));

		Map<String, Object> collapse = row("c1");
		Map<String, Object> steps = row("s1");
		// The old ids c1 and s1 must be gone, which means the panels were inserted again under new
		// ids.
		assertEquals(0, count("ID_ IN ('c1', 's1')"));
		assertNull(collapse.get("PARENT_ID_"));
		// f1 has nine rows (the panel, its five fields, inGrid, col1 and col2); f2 has the steps
		// panel and inStep.
		assertEquals(9, count("FORM_ID_ = 'f1'"));
		assertEquals(2, count("FORM_ID_ = 'f2'"));
		// the panel keeps its place in the form; nested fields are numbered within their column
		assertEquals(5, collapse.get("SN_"));
		// The panel's 5 is the SN_ that insert writes; text1, grid1 and table1 become 1 to 3 in
		// the panel's column, and col1 and col2 restart at 1 inside table1.
		assertEquals(Arrays.asList(1, 2, 3, 1, 2), Arrays.asList(row("text1").get("SN_"), row("grid1").get("SN_"),
				row("table1").get("SN_"), row("col1").get("SN_"), row("col2").get("SN_")));

		assertEquals(Arrays.asList(id("text1"), id("grid1"), id("table1"), id("emptyGrid"), id("emptyTable")), columnFields(collapse, 0));
		assertEquals(Arrays.asList(id("inGrid")), columnFields(row("grid1"), 0));
		assertEquals(Arrays.asList(id("inStep")), columnFields(steps, 0));
		assertEquals(Arrays.asList(true, false), JsonPath.read((String) steps.get("FIELD_OPTIONS_"), "$.columns[*].checked"));
		// A table's column definitions move into child rows, so the columns key disappears from
		// its options, whereas grid1 keeps a columns list of ids.
		assertFalse(((String) row("table1").get("FIELD_OPTIONS_")).contains("columns"));

		// Each nested row points to its direct container rather than the top panel, so inGrid's
		// parent is grid1 and col1's is table1.
		assertParent(collapse, "text1", "grid1", "table1", "emptyGrid", "emptyTable");
		assertParent(row("grid1"), "inGrid");
		assertParent(row("table1"), "col1", "col2");
		assertParent(steps, "inStep");
	}

	@Test
	void optionsThatAreNotJsonAnswerErrorFormAndKeepTheRow() throws Exception {
		// The endpoint must stop with ERROR_FORM and its localized message, and the row's stored
		// text must stay unchanged.
		insert("c1", "f1", "collapse", "not json");

		String body = call();

		assertEquals(StateEnum.ERROR_FORM.getCode(), (int) JsonPath.read(body, "$.state"));
		assertEquals(I18nUtil.getMessage(StateEnum.ERROR_FORM.getCode() + ""), JsonPath.read(body, "$.message"));
		assertEquals("not json", jdbcTemplate.queryForObject("SELECT FIELD_OPTIONS_ FROM FORM_FIELD WHERE ID_ = 'c1'", String.class));
	}

	@Test
	void rewritesPanelsBeyondOneDefaultPage() throws Exception {
		// One panel more than the default page size: reading only the first page would leave one
		// panel with its old id.
		int panels = DefaultQueryFilter.Page.DEFAULT_LIMIT + 1;
		for (int i = 0; i < panels; i++) {
			insert("panel" + i, "f" + i, "collapse", "{\"columns\":[{\"fields\":[" + field("in" + i, "text", "{}") + "]}]}");
		}

		call();

		assertEquals(0, count("ID_ LIKE 'panel%'"));
		assertEquals(panels, count("FIELD_TYPE_ = 'collapse' AND PARENT_ID_ IS NULL"));
		assertEquals(panels, count("FIELD_TYPE_ = 'text' AND PARENT_ID_ IS NOT NULL"));
	}

	@Test
	void nestedFieldWithTheIdOfARowUpdatesThatRow() throws Exception {
		// The nested definition reuses a stored row's id, so that row is updated in place: f1
		// still has two rows, and the row's label and parent change.
		insert("existing", "f1", "text", "{}");
		insert("c1", "f1", "collapse", "{\"columns\":[{\"fields\":[{\"id\":\"existing\",\"name\":\"existing\",\"label\":\"new label\","
				+ "\"field_type\":\"text\",\"field_options\":{}}]}]}");

		call();

		assertEquals(2, count("FORM_ID_ = 'f1'"));
		Map<String, Object> existing = jdbcTemplate.queryForMap("SELECT * FROM FORM_FIELD WHERE ID_ = 'existing'");
		assertEquals("new label", existing.get("LABEL_"));
		assertEquals(row("c1").get("ID_"), existing.get("PARENT_ID_"));
	}

	@Test
	void panelStoredUnderAContainerStaysInIt() throws Exception {
		insert("g1", "f1", "grid", "{\"columns\":[{\"fields\":[\"x1\",\"c2\"]}]}");
		insert("x1", "f1", "text", "{}");
		insert("c2", "f1", "collapse", "{\"columns\":[{\"fields\":[" + field("note", "text", "{}") + "]}]}");
		// This puts x1 and c2 under g1, whose column lists them as bare id strings rather than
		// definitions, so c2 is a panel inside a container.
		jdbcTemplate.update("UPDATE FORM_FIELD SET PARENT_ID_ = 'g1' WHERE ID_ IN ('x1', 'c2')");

		call();

		// c2 comes back under a new id but keeps g1 as its parent, and g1's list replaces only
		// c2's entry, leaving x1 as it was.
		assertParent(row("g1"), "c2");
		assertEquals(Arrays.asList("x1", id("c2")), columnFields(row("g1"), 0));
	}

	/**
	 * Decodes the body as UTF-8 so that localized message text compares equal to I18nUtil's.
	 */
	private String call() throws Exception {
		return mockMvc.perform(get("/data/format/handle/formatFormCollapseAndSteps")).andReturn().getResponse()
				.getContentAsString(StandardCharsets.UTF_8);
	}

	/** A stored row: its name is the id it was inserted or defined under. */
	private void insert(String id, String formId, String type, String options) {
		// Every row inserted here gets SN_ 5, which is why the rewritten panel is expected to keep
		// 5.
		jdbcTemplate.update("INSERT INTO FORM_FIELD (ID_, FORM_ID_, NAME_, FIELD_TYPE_, FIELD_OPTIONS_, SN_) VALUES (?, ?, ?, ?, ?, 5)",
				id, formId, id, type, options);
	}

	/** A field definition nested in a column, whose id names no row. */
	private static String field(String name, String type, String options) {
		// Uses the snake_case keys id, name, field_type and field_options; options are inserted as
		// raw JSON text so that definitions can be nested inside one another.
		return "{\"id\":\"old-" + name + "\",\"name\":\"" + name + "\",\"field_type\":\"" + type + "\",\"field_options\":" + options + "}";
	}

	private Map<String, Object> row(String name) {
		// queryForMap throws unless exactly one row matches, so a name that is duplicated or
		// missing fails the test at this point.
		return jdbcTemplate.queryForMap("SELECT * FROM FORM_FIELD WHERE NAME_ = ?", name);
	}

	private Object id(String name) {
		return row(name).get("ID_");
	}

	private int count(String where) {
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM FORM_FIELD WHERE " + where, Integer.class);
	}

	private static List<Object> columnFields(Map<String, Object> row, int column) {
		// Returns column number column's fields array from the row's stored options, holding ids
		// or definitions as stored.
		return JsonPath.read((String) row.get("FIELD_OPTIONS_"), "$.columns[" + column + "].fields");
	}

	private void assertParent(Map<String, Object> parent, String... names) {
		for (String name : names) {
			assertEquals(parent.get("ID_"), row(name).get("PARENT_ID_"), name);
		}
	}
}
