/*
 * Flattens the collapse and steps fields of stored forms into separate field records linked by
 * parent id. For each queried panel, the JSON nested in its options is walked recursively: every
 * nested field becomes a FormFieldPo collected in one list, and each column's field objects are
 * swapped for their ids. The panel's stored row is then deleted and the list is saved in stages:
 * plain top-level fields first, then tables and layout containers without a parent, then each
 * parent's children. Finally, parent links and column id lists are rewritten through maps from old
 * ids to new ids, and tables lose their columns key.
 */
package com.lc.ibps.form.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.bo.constants.FieldType;
import com.lc.ibps.api.bo.constants.FieldTypeNonInput;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.json.JsonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.form.form.domain.FormField;
import com.lc.ibps.form.form.persistence.entity.FormFieldPo;
import com.lc.ibps.form.form.repository.FormFieldRepository;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Resource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据处理控制器
 */
@Api(tags = "数据处理类", value = "数据处理类")
@RequestMapping("/data/format/handle")
@RestController
public class DataFormatHandleProvider extends GenericProvider {
	/**
	 * Source of rows for query and get; its newInstance domain objects perform every create,
	 * update and delete below.
	 */
	@Resource
	private FormFieldRepository formFieldRepository;

	/**
	 * GET endpoint that takes no input and rewrites every collapse and steps field of every form;
	 * the result carries no data and only reports a failure.
	 */
	@ApiOperation(value = "处理表单折叠面板和步骤条", notes = "处理表单折叠面板和步骤条")
	@RequestMapping(value = "/formatFormCollapseAndSteps", method = RequestMethod.GET)
	public APIResult<Void> formatFormCollapseAndSteps() {
		APIResult<Void> result = new APIResult<Void>();
		try{
			logger.debug("start===>");
			// 查询折叠面板和步骤条
			DefaultQueryFilter queryFilter = new DefaultQueryFilter();
			// With no page set, the query returns all matching rows, so every panel in the store
			// is handled in this one call.
			queryFilter.setPage(null); // 不分页
			List<String> types = new ArrayList<String>();
			types.add("collapse");
			types.add("steps");
			// Only collapse and steps rows are selected; the layout and table checks below also
			// match grid, tabs, fieldset, card and table, which can appear nested inside them.
			queryFilter.addFilter("FIELD_TYPE_", types, QueryOP.IN);
			List<FormFieldPo> fields = formFieldRepository.query(queryFilter);

			// One domain instance serves every delete in the loop.
			FormField formField = formFieldRepository.newInstance();
			System.out.println("=====>");
			System.out.println("=====>");
			// 将折叠面板中的内容新建记录下来 最后重新保存
			for (int i = 0; i < fields.size(); i++) {
				// A fresh list per panel collects the panel and every record built from its nested
				// JSON; the maps built in saveFormFieldList are also per call, so panels share no
				// id mappings.
				List<FormFieldPo> formFieldList = new ArrayList<FormFieldPo>();
				FormFieldPo field = fields.get(i);
				String formId = field.getFormId();
				String fieldType = field.getFieldType();

				// 处理布局控件
				if(FieldTypeNonInput.GRID.key().equalsIgnoreCase(fieldType) || FieldTypeNonInput.TABS.key().equalsIgnoreCase(fieldType) ||
						FieldTypeNonInput.STEPS.key().equalsIgnoreCase(fieldType) || FieldTypeNonInput.COLLAPSE.key().equalsIgnoreCase(fieldType) ||
				FieldTypeNonInput.FIELDSET.key().equalsIgnoreCase(fieldType) || FieldTypeNonInput.CARD.key().equalsIgnoreCase(fieldType)) {
					// The stored options string is parsed to a map and wrapped as a json-lib
					// object so its columns can be replaced; the rewritten options, holding ids
					// instead of field objects, go back onto the panel record.
					JSONObject fieldOptionsJSON = JSONObject.fromObject(JacksonUtil.toMap(field.getFieldOptions()));
					JSONArray columns = JsonUtil.getJSONArray(fieldOptionsJSON, "columns");
					// handleGridAndTabs appends one record to formFieldList for each nested field
					// and returns columns whose fields arrays hold only ids.
					JSONArray newColumns = handleGridAndTabs(formFieldList, columns, formId, field.getId());
					fieldOptionsJSON.element("columns", newColumns);
					field.setFieldOptions(fieldOptionsJSON.toString());
				} else if (FieldType.TABLE.key().equalsIgnoreCase(fieldType)) { // 处理明细表
					JSONObject fieldOptionsJSON = JSONObject.fromObject(JacksonUtil.toMap(field.getFieldOptions()));
					JSONArray columns = fieldOptionsJSON.getJSONArray("columns");
					JSONArray newSubColumns = handleSubTable(formFieldList, columns, formId, field.getId());
					fieldOptionsJSON.element("columns", newSubColumns);
					field.setFieldOptions(fieldOptionsJSON.toString());
				}

				// The panel is appended after its nested records, so an entry for its stored
				// parent comes last in subMap. Its row is deleted next, so saveFormField finds
				// nothing for its id and creates it again under a newly generated id, which
				// saveField records against the old id.
				formFieldList.add(field);
				// 删除折叠面板
				formField.delete(field.getId());

				// 处理新生成的表单字段
				saveFormField(formId, formFieldList);
			}
			logger.debug("end===>");
		} catch (Exception e) {
			// Any exception stops the loop at the current panel and is reported through the
			// result; panels handled earlier have already gone through their delete and save
			// calls.
			setExceptionResult(result , StateEnum.ERROR_FORM.getCode() , I18nUtil.getMessage(StateEnum.ERROR_FORM.getCode()+ ""), e);
		}
		return result;
	}



	/**
	 * Rebuilds each layout column with span, the ids in fields, name, label and, when present,
	 * checked; other column keys are dropped. A nested layout or table recurses with that field's
	 * id as parent, so a whole tree lands flat in formFieldList. Empty columns come back
	 * unchanged. Example: {span:12, fields:[{id:"a"},{field_type:"text"}]} becomes {span:12,
	 * fields:["a", generated id]}, with sn 1 and 2.
	 */
	private static JSONArray handleGridAndTabs(List<FormFieldPo> formFieldList, JSONArray columns, String formId, String parentId) {
		if (JsonUtil.isEmpty(columns)) {
			return columns;
		}
		JSONArray columnAry = new JSONArray();
		for (int i = 0; i < columns.size(); i++) {
			JSONObject column = (JSONObject) columns.get(i);

			JSONArray fields = JsonUtil.getJSONArray(column, "fields");
			JSONArray columnFieldList = new JSONArray();
			if (BeanUtils.isNotEmpty(fields)) {
				for (int j = 0; j < fields.size(); j++) {
					JSONObject field = (JSONObject) fields.get(j);
					// The record is added to formFieldList before any recursion, so a container
					// always precedes its own children in the list.
					FormFieldPo fieldPo = getFormFieldPo(formFieldList, field, formId);
					fieldPo.setParentId(parentId);
					// sn is the 1-based position inside this column, so numbering restarts in each
					// column.
					fieldPo.setSn(j + 1);
					String fieldType = fieldPo.getFieldType();
					if(FieldTypeNonInput.GRID.key().equalsIgnoreCase(fieldType) || FieldTypeNonInput.TABS.key().equalsIgnoreCase(fieldType) ||
							FieldTypeNonInput.STEPS.key().equalsIgnoreCase(fieldType) || FieldTypeNonInput.COLLAPSE.key().equalsIgnoreCase(fieldType) ||
							FieldTypeNonInput.FIELDSET.key().equalsIgnoreCase(fieldType) || FieldTypeNonInput.CARD.key().equalsIgnoreCase(fieldType)) {// 如果是布局控件，则按照布局控件方式存储，递归处理数据
						// Nested options are read from the raw JSON object; their rewritten form
						// then replaces the options string copied by getFormFieldPo.
						JSONObject fieldOptions = JsonUtil.getJSONobject(field, "field_options");
						JSONArray subColumns = JsonUtil.getJSONArray(fieldOptions, "columns");
						if (JsonUtil.isEmpty(subColumns)) {
							// A container without columns keeps its options string as copied and
							// is still listed by id.
							columnFieldList.add(fieldPo.getId());
							continue;
						}
						JSONArray newColumns = handleGridAndTabs(formFieldList, subColumns, formId, fieldPo.getId());
						fieldOptions.element("columns", newColumns);
						fieldPo.setFieldOptions(fieldOptions.toString());
					} else if(FieldType.TABLE.key().equalsIgnoreCase(fieldType)) { // 处理明细表
						JSONObject fieldOptions = JsonUtil.getJSONobject(field, "field_options");
						JSONArray subColumns = JsonUtil.getJSONArray(fieldOptions, "columns");
						if (JsonUtil.isEmpty(subColumns)) {
							columnFieldList.add(fieldPo.getId());
							continue;
						}
						JSONArray newColumns = handleSubTable(formFieldList, subColumns, formId, fieldPo.getId());
						fieldOptions.element("columns", newColumns);
						fieldPo.setFieldOptions(fieldOptions.toString());
					}
					columnFieldList.add(fieldPo.getId());
				}
			}

			JSONObject columnJson = new JSONObject();
			// Each key is new on this fresh object, so accumulate stores the value just as put
			// would.
			columnJson.accumulate("span", column.get("span"));
			columnJson.accumulate("fields", columnFieldList);

			// Only steps columns carry checked, so it is copied only when present.
			if(column.containsKey("checked")){// 步骤条的
				columnJson.accumulate("checked", column.get("checked"));
			}
			columnJson.accumulate("name", column.get("name"));
			columnJson.accumulate("label", column.get("label"));

			columnAry.add(columnJson);
		}

		return columnAry;
	}



	/**
	 * Handles a table's columns, where each entry is a field object rather than a column holding
	 * fields. Each entry becomes a record with this parent id and sn equal to its 1-based
	 * position, and layouts or tables inside it recurse as in handleGridAndTabs. The returned
	 * entries keep span, name and label, but their fields array is always empty, so a table's link
	 * to its columns rests on parentId and sn.
	 */
	private static JSONArray handleSubTable(List<FormFieldPo> formFieldList, JSONArray fields, String formId, String parentId) {
		if (JsonUtil.isEmpty(fields)) {
			return fields;
		}
		JSONArray columnAry = new JSONArray();
		for (int i = 0; i < fields.size(); i++) {
			JSONObject column = (JSONObject) fields.get(i);
			JSONArray columnFieldList = new JSONArray();
			FormFieldPo field = getFormFieldPo(formFieldList, column, formId);
			field.setParentId(parentId);
			field.setSn(i + 1);
			String fieldType = field.getFieldType();
			if(FieldTypeNonInput.GRID.key().equalsIgnoreCase(fieldType) || FieldTypeNonInput.TABS.key().equalsIgnoreCase(fieldType) ||
					FieldTypeNonInput.STEPS.key().equalsIgnoreCase(fieldType) || FieldTypeNonInput.COLLAPSE.key().equalsIgnoreCase(fieldType) ||
					FieldTypeNonInput.FIELDSET.key().equalsIgnoreCase(fieldType) || FieldTypeNonInput.CARD.key().equalsIgnoreCase(fieldType)) {// 如果是布局控件，则按照布局控件方式存储，递归处理数据
				JSONObject fieldOptions = JsonUtil.getJSONobject(column, "field_options");
				JSONArray subColumns = JsonUtil.getJSONArray(fieldOptions, "columns");
				if (JsonUtil.isEmpty(subColumns)) {
					// A nested container with no columns gets no entry in the returned array,
					// though its record was already added to formFieldList.
					continue;
				}
				JSONArray newColumns = handleGridAndTabs(formFieldList, subColumns, formId, field.getId());
				fieldOptions.element("columns", newColumns);
				field.setFieldOptions(fieldOptions.toString());
			} else if(FieldType.TABLE.key().equalsIgnoreCase(fieldType)) { // 处理明细表
				JSONObject fieldOptions = JsonUtil.getJSONobject(column, "field_options");
				JSONArray subColumns = JsonUtil.getJSONArray(fieldOptions, "columns");
				if (JsonUtil.isEmpty(subColumns)) {
					continue;
				}
				JSONArray newSubColumns = handleSubTable(formFieldList, subColumns, formId, field.getId());
				fieldOptions.element("columns", newSubColumns);
				field.setFieldOptions(fieldOptions.toString());
			}

			JSONObject columnJson = new JSONObject();
			columnJson.accumulate("span", column.get("span"));
			columnJson.accumulate("fields", columnFieldList);
			columnJson.accumulate("name", column.get("name"));
			columnJson.accumulate("label", column.get("label"));
			columnAry.add(columnJson);
		}

		return columnAry;
	}

	/**
	 * Builds a record from one field object and appends it to formFieldList before returning it,
	 * so callers only need to set the parent and sn. The JSON id is kept when present, which lets
	 * saveFormField update an existing row. Otherwise a new id is generated that links the record
	 * through the maps and column lists until the create branch assigns another one. field_options
	 * is kept as its raw string.
	 */
	private static FormFieldPo getFormFieldPo(List<FormFieldPo> formFieldList, JSONObject obj, String formId) {
		FormFieldPo field = new FormFieldPo();
		formFieldList.add(field);
		String objId = JsonUtil.getString(obj, "id");
		String id = null;
		if(BeanUtils.isEmpty(objId)){
			id = UniqueIdUtil.getId();
		} else {
			id = objId;
		}
		field.setId(id);
		field.setFormId(formId);
		field.setName(JsonUtil.getString(obj, "name"));
		field.setLabel(JsonUtil.getString(obj, "label"));
		field.setDesc(JsonUtil.getString(obj, "desc"));
		field.setFieldType(JsonUtil.getString(obj, "field_type"));
		field.setFieldOptions(JsonUtil.getString(obj, "field_options"));

		return field;
	}

	/**
	 * Only reorders the arguments for saveFormFieldList.
	 */
	private void saveFormField(String formId, List<FormFieldPo> formFieldList) {
		saveFormFieldList(formFieldList, formId);
	}

	/**
	 * 保存表单包含的字段列表。
	 *
	 * @param formFieldList
	 * @param formId
	 */
	private void saveFormFieldList(List<FormFieldPo> formFieldList , String formId) {
		// Keyed by old parent id in the order parents are first met in the list; the child pass
		// walks it in that order.
		Map<String, List<FormFieldPo>> subMap = new LinkedHashMap<String, List<FormFieldPo>>();

		List<FormFieldPo> fieldList = new ArrayList<FormFieldPo>();
		List<FormFieldPo> subTableList = new ArrayList<FormFieldPo>();
		List<FormFieldPo> tabsOrGridsList = new ArrayList<FormFieldPo>();

		// Splits the records into plain top-level fields, tables, layout containers and children
		// grouped by parent.
		transferSubTableOrTabsOrGridsOrSteps(formFieldList, subMap, fieldList, subTableList, tabsOrGridsList);
		Map<String, String> subTableMap = new HashMap<String, String>();
		Map<String, String> tabsOrGridsOrStepsMap = new HashMap<String, String>();
		// Saves the plain fields and every container with a null parent, filling the two maps from
		// old id to new id.
		saveField(formId, subMap, fieldList, subTableList, tabsOrGridsList, subTableMap, tabsOrGridsOrStepsMap);
		
		Map<String, String> tabsOrGridsOrStepsSubMap = new HashMap<String, String>();
		Map<String, String> subTableSubMap = new HashMap<String, String>();

		// Saves each parent's children under the parent's new id, re-parents nested containers,
		// and fills the child maps from old id to new id.
		transferSubTableOrTabsOrGridsOrSteps(formId, subMap, subTableMap, subTableSubMap, tabsOrGridsOrStepsMap, tabsOrGridsOrStepsSubMap);
		logger.debug("tabsOrGridsOrStepsMap={}, tabsOrGridsOrStepsSubMap={}", tabsOrGridsOrStepsMap, tabsOrGridsOrStepsSubMap);
		// Layout containers have their column id lists rewritten and keep their columns; tables
		// then get the same rewrite and lose the columns key.
		updateSubTableOrTabsOrGridsOrSteps(tabsOrGridsOrStepsMap, tabsOrGridsOrStepsSubMap, subTableSubMap, false);
		logger.debug("subTableMap={}, subTableSubMap={}", subTableMap, subTableSubMap);
		updateSubTableOrTabsOrGridsOrSteps(subTableMap, subTableSubMap, tabsOrGridsOrStepsSubMap, true);
	}

	/**
	 * 将表单字段按类型拆分
	 * @param formFieldList
	 * @param subMap
	 * @param fieldList
	 * @param subTableList
	 * @param tabsOrGridsList
	 */
	private void transferSubTableOrTabsOrGridsOrSteps(List<FormFieldPo> formFieldList,Map<String, List<FormFieldPo>> subMap,List<FormFieldPo> fieldList,List<FormFieldPo> subTableList,List<FormFieldPo> tabsOrGridsList){
		// A record with a parent id goes into its parent's list in subMap and, if it is a table or
		// layout container, into that type's list as well; it is then saved as a container and
		// re-parented later rather than saved as a child. A record without a parent goes to
		// exactly one of the three lists. Table types match case-sensitively, while layout types
		// ignore case.
		for (FormFieldPo po : formFieldList ) {
			String parentId = po.getParentId();
			String fieldType = po.getFieldType();
			if (StringUtil.isNotEmpty(parentId)) {
				List<FormFieldPo> list =  subMap.get(parentId);
				if (BeanUtils.isEmpty(list)) {
					list = new ArrayList<FormFieldPo>();
					subMap.put(parentId, list);
				}
				list.add(po);
				if (FieldType.TABLE.key().equals(fieldType)) {
					subTableList.add(po);
				} else if (FieldTypeNonInput.GRID.key().equalsIgnoreCase(fieldType) || FieldTypeNonInput.TABS.key().equalsIgnoreCase(fieldType)||
						FieldTypeNonInput.STEPS.key().equalsIgnoreCase(fieldType)|| FieldTypeNonInput.COLLAPSE.key().equalsIgnoreCase(fieldType)
						||FieldTypeNonInput.FIELDSET.key().equalsIgnoreCase(fieldType) || FieldTypeNonInput.CARD.key().equalsIgnoreCase(fieldType)) {
					tabsOrGridsList.add(po);
				}
			} else {
				if (FieldType.TABLE.key().equals(po.getFieldType())) {
					subTableList.add(po);
				} else if(FieldTypeNonInput.GRID.key().equalsIgnoreCase(fieldType) || FieldTypeNonInput.TABS.key().equalsIgnoreCase(fieldType)||
						FieldTypeNonInput.STEPS.key().equalsIgnoreCase(fieldType)|| FieldTypeNonInput.COLLAPSE.key().equalsIgnoreCase(fieldType) ||
						FieldTypeNonInput.FIELDSET.key().equalsIgnoreCase(fieldType) || FieldTypeNonInput.CARD.key().equalsIgnoreCase(fieldType)){

					tabsOrGridsList.add(po);
				} else {
					fieldList.add(po);
				}
			}
		}
	}

	/**
	 * 保存表单字段
	 * @param formFieldPo
	 * @param formId
	 * @param parentId
	 * @return
	 */
	private String saveFormField(FormFieldPo formFieldPo, String formId, String parentId) {
		// Looks the id up between setForUpdate and removeForUpdate. A stored row keeps its id, is
		// merged with the record through copyNotNullProperties, and gets the given parent and
		// form. An unknown id creates a new row under a freshly generated id, so the record's id
		// is not kept. The returned id is what callers map old ids to, and a null parentId leaves
		// the row without a parent.
		formFieldRepository.setForUpdate();
		FormFieldPo po = formFieldRepository.get(formFieldPo.getId());
		formFieldRepository.removeForUpdate();
		FormField formField = formFieldRepository.newInstance();
		String id = null;
		if (BeanUtils.isNotEmpty(po)) {
			id = po.getId();
			BeanUtils.copyNotNullProperties(po, formFieldPo);
			po.setId(id);
			po.setParentId(parentId);
			po.setFormId(formId);
			formField.setData(po);
			formField.update();
		} else {
			po = new FormFieldPo();
			BeanUtils.copyNotNullProperties(po, formFieldPo);
			id = UniqueIdUtil.getId();
			po.setId(id);
			po.setFormId(formId);
			po.setParentId(parentId);
			formField.setData(po);
			formField.create();
		}
		return id;
	}

	private void saveField(String formId,Map<String, List<FormFieldPo>> subMap,List<FormFieldPo> fieldList,List<FormFieldPo> subTableList,List<FormFieldPo> tabsOrGridsList,Map<String, String> subTableMap,Map<String, String> tabsOrGridsOrStepsMap){
		// Every record here is saved with a null parent, containers included; containers that had
		// a parent get it back in updateSubTableField or updateTabsOrGridsOrStepsField. Only
		// containers are mapped, since only they are looked up as parents or re-parented.
		for (FormFieldPo po : fieldList) {
			saveFormField(po, formId, null);
		}
		if (BeanUtils.isNotEmpty(subTableList)) {
			for (FormFieldPo po : subTableList ) {
				String oldId = po.getId();
				String newId = saveFormField(po, formId, null);
				subTableMap.put(oldId, newId);
			}
		}

		if(BeanUtils.isNotEmpty(tabsOrGridsList)) {
			for (FormFieldPo po : tabsOrGridsList ) {
				String oldId = po.getId();
				String newId = saveFormField(po, formId, null);
				tabsOrGridsOrStepsMap.put(oldId, newId);
			}
		}
	}
	
	private void transferSubTableOrTabsOrGridsOrSteps(String formId,Map<String, List<FormFieldPo>> subMap,Map<String, String> subTableMap,Map<String, String> subTableSubMap,Map<String, String> tabsOrGridsOrStepsMap,Map<String, String> tabsOrGridsOrStepsSubMap){
		// 处理子表
		if (BeanUtils.isNotEmpty(subMap)) {
			// Children are saved under the parent's new id, taken from the table map and then from
			// the layout map, and each child's old id is mapped to its new one in the child map of
			// that type. A parent found in neither map and not stored in the database gets none of
			// its children saved.
			for (Entry<String, List<FormFieldPo>> entry : subMap.entrySet()) {
				String snewPid = subTableMap.get(entry.getKey());
				// 1、保存子表
				if (StringUtil.isNotBlank(snewPid)) {
					String oldId;
					String newFieldId;
					List<FormFieldPo> subFieldList = entry.getValue();

					for(FormFieldPo po : subFieldList){
						oldId = po.getId();
						// For a nested container, saveSubField returns null after re-parenting it,
						// so nothing is added here; the update method writes that container's own
						// mapping.
						newFieldId = saveSubField(formId, subMap, subTableMap, subTableSubMap, tabsOrGridsOrStepsMap,tabsOrGridsOrStepsSubMap, snewPid, po);
						if(StringUtil.isNotBlank(newFieldId)){
							subTableSubMap.put(oldId, newFieldId);
						}
					}
				}

				// A parent saved in neither map is a container already in the database that holds
				// a queried panel; mapped to itself, it takes the panel back as its child and in
				// its column lists.
				if (StringUtil.isBlank(snewPid) && !tabsOrGridsOrStepsMap.containsKey(entry.getKey())
						&& BeanUtils.isNotEmpty(formFieldRepository.get(entry.getKey()))) {
					tabsOrGridsOrStepsMap.put(entry.getKey(), entry.getKey());
				}

				// 2、保存折叠面板
				String tgnewPid = tabsOrGridsOrStepsMap.get(entry.getKey());
				if(StringUtil.isNotBlank(tgnewPid)){
					List<FormFieldPo> subFieldList = entry.getValue();
					String newFieldId;

					for(FormFieldPo po : subFieldList){
						newFieldId= saveSubField(formId, subMap, subTableMap, subTableSubMap, tabsOrGridsOrStepsMap, tabsOrGridsOrStepsSubMap,  tgnewPid, po);
						if(StringUtil.isNotBlank(newFieldId)) {
							tabsOrGridsOrStepsSubMap.put(po.getId(), newFieldId);
						}
					}
				}
			}
		}
	}


	/**
	 * Decides by the child's old id. A table or layout container that saveField already saved is
	 * only re-parented, and null is returned; any other child is saved under newParentId and its
	 * new id is returned. The table check comes first.
	 */
	private String saveSubField(String formId, Map<String, List<FormFieldPo>> subMap, Map<String, String> subTableMap,
								Map<String, String> subTableSubMap, Map<String, String> tabsOrGridsMap, Map<String, String> tabsOrGridsOrStepsSubMap,
								String newParentId, FormFieldPo po){
		String newFieldId;
		if(subTableMap.containsKey(po.getId())){
			// 处理嵌套明细表
			updateSubTableField(subMap, tabsOrGridsMap, subTableMap, subTableSubMap, po);
			return null;
		} else if(tabsOrGridsMap.containsKey(po.getId())) {
			// 处理嵌套折叠面板
			updateTabsOrGridsOrStepsField(subMap, subTableMap, tabsOrGridsMap, tabsOrGridsOrStepsSubMap, po);
			return null;
		} else {
			newFieldId = saveFormField(po, formId, newParentId);
		}
		return newFieldId;
	}

	/**
	 * 嵌套明细表
	 * @param subMap
	 * @param tabsOrGridsMap
	 * @param subTableMap
	 * @param subTableSubMap
	 * @param po
	 */
	private void updateSubTableField(Map<String, List<FormFieldPo>> subMap, Map<String, String> tabsOrGridsMap,
			Map<String, String> subTableMap, Map<String, String> subTableSubMap,FormFieldPo po) {
		// Records the table's own mapping in the table child map, then searches subMap for the
		// list that holds it to find its old parent id.
		subTableSubMap.put(po.getId(), subTableMap.get(po.getId()));
		String oldParentId = "";
		// 查找第一个包含该字段的父级
		outer:
		for (Entry<String, List<FormFieldPo>> subEntry : subMap.entrySet()) {
			List<FormFieldPo> subList = subEntry.getValue();
			for (FormFieldPo subPo : subList) {
				if (po.getId().equalsIgnoreCase(subPo.getId())) {
					oldParentId = subEntry.getKey();
					break outer;
				}
			}
		}
		// The new parent comes from the table map first, then the layout map; if no list held the
		// id, both lookups of the empty key miss and the parent becomes null.
		String newParentId = subTableMap.get(oldParentId);
		if (StringUtil.isBlank(newParentId)) {
			newParentId = tabsOrGridsMap.get(oldParentId);
		}
		// 获取父对象
		formFieldRepository.setForUpdate();
		// The row is loaded by the new id that saveField gave it, and only its parent id changes.
		FormFieldPo dbSubPo = formFieldRepository.get(subTableMap.get(po.getId()));
		formFieldRepository.removeForUpdate();

		dbSubPo.setParentId(newParentId);
		FormField formField = formFieldRepository.newInstance();
		formField.setData(dbSubPo);
		formField.update();
	}

	/**
	 * 嵌套折叠面板
	 * @param subMap
	 * @param subTableMap
	 * @param tabsOrGridsMap
	 * @param tabsOrGridsOrStepsSubMap
	 * @param po
	 */
	private void updateTabsOrGridsOrStepsField(Map<String, List<FormFieldPo>> subMap, Map<String, String> subTableMap,
			Map<String, String> tabsOrGridsMap, Map<String, String> tabsOrGridsOrStepsSubMap, FormFieldPo po) {
		tabsOrGridsOrStepsSubMap.put(po.getId(), tabsOrGridsMap.get(po.getId()));
		String oldParentId = "";
		// 查找第一个包含该字段的父级
		outer:
		for (Entry<String, List<FormFieldPo>> subEntry : subMap.entrySet()) {
			List<FormFieldPo> subList = subEntry.getValue();
			for (FormFieldPo subPo : subList) {
				if (po.getId().equalsIgnoreCase(subPo.getId())) {
					oldParentId = subEntry.getKey();
					break outer;
				}
			}
		}
		// Same steps as updateSubTableField, but the layout map is tried first. Example: a queried
		// panel P under a stored container G was saved as P2 and G was mapped to itself, so P2's
		// parent becomes G, and the P to P2 entry recorded above lets G's column list be
		// rewritten.
		String newParentId = tabsOrGridsMap.get(oldParentId);
		if (StringUtil.isBlank(newParentId)) {
			newParentId = subTableMap.get(oldParentId);
		}
		// 获取父对象
		formFieldRepository.setForUpdate();
		FormFieldPo dbSubPo = formFieldRepository.get(tabsOrGridsMap.get(po.getId()));
		formFieldRepository.removeForUpdate();

		dbSubPo.setParentId(newParentId);
		FormField formField = formFieldRepository.newInstance();
		formField.setData(dbSubPo);
		formField.update();
	}


	/**
	 * Loads each saved container by its new id and, when its options hold columns, swaps every id
	 * in each column's fields array. Rows whose options lack columns are not re-saved. With
	 * removeColumns, the key is dropped after the swap. Example: a grid saved as G2 with column
	 * fields ["a","b"], where a maps to a2 and b is in no map, is stored with ["a2","b"].
	 */
	private void updateSubTableOrTabsOrGridsOrSteps(Map<String, String> dataMap, Map<String, String> dataSubMap, Map<String, String> otherDataSubMap, boolean removeColumns){
		FormField formField = formFieldRepository.newInstance();
		for (Entry<String, String> entry : dataMap.entrySet()) {
			String newId = entry.getValue();
			formFieldRepository.setForUpdate();
			FormFieldPo po = formFieldRepository.get(newId);
			formFieldRepository.removeForUpdate();
			JSONObject json = po.getFieldOptionsJSON();
			if (!json.containsKey("columns")) {
				continue;
			}
			JSONArray columns = json.getJSONArray("columns");
			for (int i = 0, sz = columns.size(); i < sz; i++) {
				JSONObject column = columns.getJSONObject(i);
				JSONArray fields = column.getJSONArray("fields");
				for (int j = 0, jsz = fields.size(); j < jsz; j++) {
					String field = fields.getString(j);
					// Each old id is replaced by the new one from this type's child map, falling
					// back to the other type's map; an id found in neither, a child the database
					// already held, is kept.
					String fieldId = dataSubMap.get(field);
					if (StringUtil.isBlank(fieldId)) {
						fieldId = otherDataSubMap.get(field);
					}
					fields.set(j, StringUtil.isBlank(fieldId) ? field : fieldId);
				}
			}
			if(removeColumns){// 只有明细表才需要移除
				json.remove("columns");
			}

			po.setFieldOptions(json.toString());
			formField.setData(po);
			formField.update();
		}
	}

}
