/*
 * Each test feeds a hand-written text document to one public Parser entry, builds the returned
 * builder into a message, and checks chosen fields through the generated getters. The shared text
 * helper turns a string into a byte stream, so every entry is reached through the same InputStream
 * path. Documents nest messages in braces and write scalars as name: value. A repeated field is
 * written by repeating its name, and the assertions read those entries by index in document order.
 * ParserRulesTest imports the helper statically, so changing its signature affects both classes.
 */
package ca.cyvavik.charactersheet.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test per job in the README: a small document through its public entry, then built. */
@RunWith(RobolectricTestRunner.class)
public class ParserJobsTest {
    /**
     * Encodes with UTF-8 explicitly so the bytes never depend on the platform default charset.
     * Closing a ByteArrayInputStream has no effect, so leaving it open to the entries loses
     * nothing.
     */
    static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Two spells cover scalars, enums, single nested messages and a repeated nested field. The
     * first spell leaves most optional parts out, and the second sets them.
     */
    @Test
    public void spells() throws Exception {
        // Every entry returns a builder, so build() is needed to reach the SpellList. Fields on
        // one line and fields spread over several lines are read alike.
        Model.SpellList list = Parser.ParseSpellList(text(
                "spell {\n"
                        + "  name: \"Fire Bolt\" level: 0 school: EVOCATION attack_roll: true\n"
                        + "  full_description { type: ASSET asset_path: \"spells/fire_bolt.txt\" }\n"
                        + "  casting_time { type: ACTION magnitude: 1 }\n"
                        + "  range { type: FEET magnitude: 120 }\n"
                        + "  has_verbal_component: true has_somatic_component: true\n"
                        + "  duration { type: INSTANTANEOUS }\n"
                        + "}\n"
                        + "spell {\n"
                        + "  name: \"Identify\" level: 1 school: DIVINATION ritual: true\n"
                        + "  casting_time { type: MINUTE magnitude: 1 trigger: \"none\" }\n"
                        + "  range { type: TOUCH annotation: \"one object\" }\n"
                        + "  material_component { description: \"a pearl\" cost: 100 consumed: false required: true }\n"
                        + "  material_component { description: \"an owl feather\" }\n"
                        + "  material_component_text: \"a pearl and an owl feather\"\n"
                        + "  duration { type: MINUTE magnitude: 10 concentration: true }\n"
                        + "}\n")).build();
        // Two top-level spell blocks give two repeated entries in document order: index 0 is Fire
        // Bolt and index 1 is Identify.
        assertEquals(2, list.getSpellCount());
        Model.Spell bolt = list.getSpell(0);
        assertEquals("Fire Bolt", bolt.getName());
        assertEquals(Model.School.EVOCATION, bolt.getSchool());
        assertTrue(bolt.getAttackRoll());
        // full_description pairs type ASSET with asset_path, and the path comes back exactly as
        // quoted.
        assertEquals(Model.InfoSource.Type.ASSET, bolt.getFullDescription().getType());
        assertEquals("spells/fire_bolt.txt", bolt.getFullDescription().getAssetPath());
        // casting_time, range and duration are each single nested messages. Each has its own Type
        // enum, so ACTION, FEET and INSTANTANEOUS resolve against different enums.
        assertEquals(Model.CastingTime.Type.ACTION, bolt.getCastingTime().getType());
        assertEquals(120, bolt.getRange().getMagnitude());
        assertEquals(Model.Duration.Type.INSTANTANEOUS, bolt.getDuration().getType());
        Model.Spell identify = list.getSpell(1);
        assertEquals(1, identify.getLevel());
        assertTrue(identify.getRitual());
        // trigger is a quoted string field, so none here is plain text and not an enum constant.
        assertEquals("none", identify.getCastingTime().getTrigger());
        // range sets type TOUCH with an annotation and no magnitude, so magnitude is optional
        // within range.
        assertEquals("one object", identify.getRange().getAnnotation());
        // Two material_component blocks give a count of 2. material_component_text is a separate
        // string field and adds no component.
        assertEquals(2, identify.getMaterialComponentCount());
        assertEquals(100, identify.getMaterialComponent(0).getCost());
        // The first component sets cost, consumed and required. The second sets only a
        // description, so these fields may be left out.
        assertTrue(identify.getMaterialComponent(0).getRequired());
        assertEquals("an owl feather", identify.getMaterialComponent(1).getDescription());
        assertEquals(10, identify.getDuration().getMagnitude());
        // concentration lives inside duration, next to its magnitude of 10, so it is read through
        // getDuration().
        assertTrue(identify.getDuration().getConcentration());
    }

    /**
     * A repeated string field is written by repeating spell: inside each class_spell. Each block
     * keeps its own list.
     */
    @Test
    public void classSpellLists() throws Exception {
        Model.ClassSpellsList list = Parser.ParseClassSpellsList(text(
                "class_spell { class_name: \"Wizard\" spell: \"Fire Bolt\" spell: \"Identify\" }\n"
                        + "class_spell { class_name: \"Cleric\" spell: \"Bless\" }\n")).build();
        assertEquals(2, list.getClassSpellCount());
        assertEquals("Wizard", list.getClassSpell(0).getClassName());
        // Identify was the second spell: written for Wizard, so it sits at index 1, which shows
        // repeated strings keep their order.
        assertEquals("Identify", list.getClassSpell(0).getSpell(1));
        // Cleric's only spell is at index 0, so lists do not carry over from one class_spell block
        // to the next.
        assertEquals("Bless", list.getClassSpell(1).getSpell(0));
    }

    /**
     * Each of the five items pairs its type with a matching block: weapon_info, armor_info,
     * container_info, animal_info, or equipment pack contents.
     */
    @Test
    public void items() throws Exception {
        // Line breaks may fall inside a nested block, as in weapon_info and armor_info, because
        // newlines separate tokens like any other whitespace.
        Model.ItemList list = Parser.ParseItemList(text(
                "item {\n"
                        + "  name: \"Longsword\" type: WEAPON unit_cost_cp: 1500 unit_weight_lb: 3\n"
                        + "  info_source { type: URI uri: \"https://example.org/longsword\" }\n"
                        + "  weapon_info { category: MARTIAL range_class: MELEE damage: \"1d8\" damage_type: SLASHING\n"
                        + "    versatile: true versatile_damage: \"1d10\" }\n"
                        + "}\n"
                        + "item { name: \"Chain Mail\" type: ARMOR\n"
                        + "  armor_info { category: HEAVY base_armor_class: 16 stealth_disadvantage: true\n"
                        + "    strength_prerequisite: 13 metallic: true } }\n"
                        + "item { name: \"Quiver\" type: CONTAINER\n"
                        + "  container_info { weight_capacity_pounds: 2 strappable: true\n"
                        + "    item_capacity { type: ITEM_TYPE item_type: AMMUNITION quantity: 20 } } }\n"
                        + "item { name: \"Pony\" type: MOUNT animal_info { speed: 40 carrying_capacity_pounds: 225 } }\n"
                        + "item { name: \"Scholar's Pack\" type: EQUIPMENT_PACK\n"
                        + "  equipment_pack_contents { name: \"Book\" quantity: 1 unit: PIECE }\n"
                        + "  equipment_pack_contents { name: \"Spellbook\" quantity: 1\n"
                        + "    state { type: SPELLBOOK_ENTRY spell { spell_name: \"Identify\" inscribed_by_owner: true } }\n"
                        + "    source { type: FEATURE package_name: \"Pack\"\n"
                        + "      source_id { id_unit { type: CLASS source_name: \"Wizard\" level: 1 } } } }\n"
                        + "}\n")).build();
        assertEquals(5, list.getItemCount());
        Model.Item sword = list.getItem(0);
        assertEquals(Model.Item.Type.WEAPON, sword.getType());
        // unit_cost_cp comes back as the integer written, 1500, with no conversion.
        assertEquals(1500, sword.getUnitCostCp());
        // The URI is stored exactly as the quoted text.
        assertEquals("https://example.org/longsword", sword.getInfoSource().getUri());
        assertEquals(Model.WeaponCategory.MARTIAL, sword.getWeaponInfo().getCategory());
        // DamageType and WeaponCategory are top-level enums, so SLASHING and MARTIAL resolve
        // against them and not against a type nested in WeaponInfo.
        assertEquals(Model.DamageType.SLASHING, sword.getWeaponInfo().getDamageType());
        // versatile_damage is a dice string kept as written, separate from damage.
        assertEquals("1d10", sword.getWeaponInfo().getVersatileDamage());
        Model.ArmorInfo mail = list.getItem(1).getArmorInfo();
        assertEquals(Model.ArmorCategory.HEAVY, mail.getCategory());
        // base_armor_class 16 and strength_prerequisite 13 are plain numbers inside armor_info.
        assertEquals(16, mail.getBaseArmorClass());
        assertEquals(13, mail.getStrengthPrerequisite());
        // ItemCapacity is a type nested in ContainerInfo and is a single message, not repeated.
        Model.ContainerInfo.ItemCapacity capacity = list.getItem(2).getContainerInfo().getItemCapacity();
        // item_type reuses the Item.Type enum, so AMMUNITION resolves against Model.Item.Type.
        assertEquals(Model.Item.Type.AMMUNITION, capacity.getItemType());
        assertEquals(20, capacity.getQuantity());
        // animal_info on the Pony sets speed and carrying capacity. Only the capacity of 225 is
        // checked.
        assertEquals(225, list.getItem(3).getAnimalInfo().getCarryingCapacityPounds());
        Model.Item pack = list.getItem(4);
        // equipment_pack_contents repeats: the Book entry is index 0 and the Spellbook entry is
        // index 1.
        assertEquals(2, pack.getEquipmentPackContentsCount());
        // unit resolves against the top-level Model.Unit enum.
        assertEquals(Model.Unit.PIECE, pack.getEquipmentPackContents(0).getUnit());
        // A pack entry is a full Equipment message, so it can carry a repeated state and a source
        // with its own source_id.
        Model.Equipment book = pack.getEquipmentPackContents(1);
        // state repeats, which is why index 0 is used, while spell inside it is a single message.
        assertEquals("Identify", book.getState(0).getSpell().getSpellName());
        assertEquals(Model.EquipmentSource.Type.FEATURE, book.getSource().getType());
        // id_unit repeats inside source_id, so the Wizard unit is at index 0.
        assertEquals("Wizard", book.getSource().getSourceId().getIdUnit(0).getSourceName());
    }

    /**
     * Two talents show the string-valued category and ability fields, and a boolean set only on
     * the second talent.
     */
    @Test
    public void talents() throws Exception {
        Model.TalentList list = Parser.ParseTalentList(text(
                "talent { name: \"Athletics\" category: \"Skill\" ability: \"Strength\" }\n"
                        + "talent { name: \"Thieves' Tools\" category: \"Tool\" hidden: true }\n")).build();
        assertEquals(2, list.getTalentCount());
        assertEquals("Strength", list.getTalent(0).getAbility());
        assertEquals("Tool", list.getTalent(1).getCategory());
        // hidden is written as the bare word true and read as a boolean.
        assertTrue(list.getTalent(1).getHidden());
    }

    /**
     * FeatList has two repeated fields, feat and feat_option, written in one document and counted
     * apart.
     */
    @Test
    public void feats() throws Exception {
        Model.FeatList list = Parser.ParseFeatList(text(
                "feat { name: \"Grappler\" short_description: \"Hold fast.\"\n"
                        + "  prerequisite { type: ABILITY_SCORE ability: \"Strength\" ability: \"Dexterity\" }\n"
                        + "  feature { type: DESCRIPTION display_name: \"Grip\" } }\n"
                        + "feat { name: \"Moderately Armored\"\n"
                        + "  prerequisite { type: ARMOR_PROFICIENCY armor_category: LIGHT }\n"
                        + "  feature { type: ARMOR_PROFICIENCY armor_proficiency: MEDIUM } }\n"
                        + "feat_option { name: \"Fighting Style\" display_name_override: \"Style\"\n"
                        + "  source { source_name: \"Fighter\" feature_name: \"Fighting Style\" }\n"
                        + "  feature { type: DESCRIPTION display_name: \"Archery\" }\n"
                        + "  feature { type: DESCRIPTION display_name: \"Defense\" } }\n")).build();
        // The feat_option block is not counted in getFeatCount, which stays 2. It is read through
        // getFeatOption.
        assertEquals(2, list.getFeatCount());
        // ability repeats inside prerequisite, so Dexterity, written second, is at index 1.
        assertEquals("Dexterity", list.getFeat(0).getPrerequisite().getAbility(1));
        assertEquals("Grip", list.getFeat(0).getFeature(0).getDisplayName());
        // The prerequisite's armor_category and the feature's armor_proficiency both resolve
        // against Model.ArmorCategory.
        assertEquals(Model.ArmorCategory.LIGHT, list.getFeat(1).getPrerequisite().getArmorCategory());
        assertEquals(Model.ArmorCategory.MEDIUM, list.getFeat(1).getFeature(0).getArmorProficiency());
        Model.BranchingFeatureOption option = list.getFeatOption(0);
        assertEquals("Style", option.getDisplayNameOverride());
        // source repeats on BranchingFeatureOption, so its single entry is at index 0.
        assertEquals("Fighter", option.getSource(0).getSourceName());
        // feature repeats as well, so Defense, the second one, is at index 1.
        assertEquals("Defense", option.getFeature(1).getDisplayName());
    }

    /**
     * One FeatureList with a top-level name and fourteen features, each giving its type and the
     * sub-message that type uses.
     */
    @Test
    public void features() throws Exception {
        // The scalar name and the repeated feature blocks appear in one document, with the scalar
        // first.
        Model.FeatureList list = Parser.ParseFeatureList(text(
                "name: \"Fighter features\"\n"
                        + "feature { type: TALENT_PROFICIENCY level: 1 source_id_key: \"skills\"\n"
                        + "  source_id { id_unit { type: CLASS source_name: \"Fighter\" feature_name: \"Skills\" level: 1 } }\n"
                        + "  talent_proficiency { proficiency_level: PROFICIENT number: 2 default_selection: \"Athletics\"\n"
                        + "    constraint { type: CATEGORY category: \"Skill\" specific_talent: \"Athletics\" } } }\n"
                        + "feature { type: SAVING_THROW_PROFICIENCY\n"
                        + "  saving_throw_proficiency { constraint { type: SPECIFIC_ABILITY specific_ability: \"Strength\" } } }\n"
                        + "feature { type: WEAPON_PROFICIENCY\n"
                        + "  weapon_proficiency { type: CATEGORY category: SIMPLE category: MARTIAL number: 0 } }\n"
                        + "feature { type: ABILITY_SCORE_INCREASE multiclass_characteristics: PRIMARY_CLASS_ONLY\n"
                        + "  ability_score_increase { number: 2 magnitude: 1 prompt: \"Pick two\"\n"
                        + "    constraint { type: SPECIFIC_ABILITY_SCORE specific_ability_score: \"Strength\" } } }\n"
                        + "feature { type: SPELLS_KNOWN spellcasting_progression: HALF_CASTER\n"
                        + "  spells_known { type: FROM_SPELL_LIST spell_list: \"Ranger\" number: 2 requires_ritual: true\n"
                        + "    level_constraint { type: SPECIFIC_LEVEL specific_level: 1 } } }\n"
                        + "feature { type: SPELLS_PREPARED\n"
                        + "  spells_prepared { type: PREPARED_DAILY quantity: ABILITY_MODIFIER_PLUS_LEVEL ability: \"Wisdom\" } }\n"
                        + "feature { type: EXPANDED_SPELL_LIST expanded_spell_list { class_name: \"Warlock\" spell: \"Bless\" } }\n"
                        + "feature { type: EQUIPMENT equipment {\n"
                        + "  option { name: \"Martial\" equipment { quantity: 1 prompt: \"A martial weapon\"\n"
                        + "    constraint { type: WEAPON weapon { category: MARTIAL range_class: MELEE } } } }\n"
                        + "  option { name: \"Mail\" equipment { quantity: 1 unit: PIECE item_state { type: EQUIPPED }\n"
                        + "    constraint { type: SPECIFIC_ITEM specific_item: \"Chain Mail\" } } } } }\n"
                        + "feature { type: RESOURCE resource { recovery: SHORT_REST correlation_key: \"surge\"\n"
                        + "  quantity { type: LEVEL_PROGRESSION\n"
                        + "    level_progression { start_level: 2 type: FIXED quantity: 1 }\n"
                        + "    level_progression { start_level: 17 type: FIXED quantity: 2 } }\n"
                        + "  die_progression { start_level: 1 die: 6 } } }\n"
                        + "feature { type: HIT_POINTS hit_points { type: PER_LEVEL hit_points_per_level: 1 } }\n"
                        + "feature { type: PASSIVE_SKILL_BONUS passive_skill_bonus { skill: \"Perception\" bonus: 5 } }\n"
                        + "feature { type: UNARMORED_DEFENSE unarmored_defense { ability: \"Constitution\" shields_allowed: true } }\n"
                        + "feature { type: MULTI_FEATURE_GROUP multi_feature_group { name: \"Maneuver\" plural_name: \"Maneuvers\"\n"
                        + "  replacement_policy: ON_LEVEL_UP locked_selection: \"Parry\"\n"
                        + "  level_quantity { level: 3 quantity: 3 } level_quantity { level: 7 quantity: 5 } } }\n"
                        + "feature { type: SPEED_BONUS speed_bonus: 10 initiative_bonus: 5 show_in_feature_list: false }\n"))
                .build();
        assertEquals("Fighter features", list.getName());
        // The fourteen features are, in order: talent proficiency, saving throw, weapon, ability
        // score increase, spells known, spells prepared, expanded spell list, equipment, resource,
        // hit points, passive skill bonus, unarmored defense, feature group, and speed. The
        // indexes below follow that order.
        assertEquals(14, list.getFeatureCount());
        Model.Feature skills = list.getFeature(0);
        assertEquals("Fighter", skills.getSourceId().getIdUnit(0).getSourceName());
        // SourceIdUnit.Type is its own enum, so CLASS here resolves against
        // Model.SourceIdUnit.Type.
        assertEquals(Model.SourceIdUnit.Type.CLASS, skills.getSourceId().getIdUnit(0).getType());
        assertEquals(Model.ProficiencyLevel.PROFICIENT, skills.getTalentProficiency().getProficiencyLevel());
        // The constraint's type resolves against its own nested enum, even though another message
        // also has a value named CATEGORY.
        assertEquals(Model.TalentProficiencyOptionConstraint.Type.CATEGORY,
                skills.getTalentProficiency().getConstraint().getType());
        // specific_ability repeats inside the constraint even when it holds one value, so it is
        // read at index 0.
        assertEquals("Strength",
                list.getFeature(1).getSavingThrowProficiency().getConstraint().getSpecificAbility(0));
        // category repeats on weapon_proficiency: SIMPLE is index 0 and MARTIAL is index 1. The
        // explicit number: 0 is accepted.
        assertEquals(Model.WeaponCategory.MARTIAL, list.getFeature(2).getWeaponProficiency().getCategory(1));
        Model.Feature asi = list.getFeature(3);
        // multiclass_characteristics is an enum nested in Feature, so PRIMARY_CLASS_ONLY resolves
        // against Model.Feature.MulticlassCharacteristics.
        assertEquals(Model.Feature.MulticlassCharacteristics.PRIMARY_CLASS_ONLY, asi.getMulticlassCharacteristics());
        // specific_ability_score repeats, like specific_ability above, so the single value is read
        // at index 0.
        assertEquals("Strength", asi.getAbilityScoreIncrease().getConstraint().getSpecificAbilityScore(0));
        Model.Feature known = list.getFeature(4);
        // spellcasting_progression sits on the Feature itself, not inside spells_known.
        assertEquals(Model.SpellcastingProgression.HALF_CASTER, known.getSpellcastingProgression());
        // level_constraint is a single message, and specific_level inside it is a plain number.
        assertEquals(1, known.getSpellsKnown().getLevelConstraint().getSpecificLevel());
        // quantity on spells_prepared is an enum nested in SpellsPrepared.
        assertEquals(Model.SpellsPrepared.Quantity.ABILITY_MODIFIER_PLUS_LEVEL,
                list.getFeature(5).getSpellsPrepared().getQuantity());
        // expanded_spell_list repeats spell: the same way class_spell does, so Bless is at index
        // 0.
        assertEquals("Bless", list.getFeature(6).getExpandedSpellList().getSpell(0));
        // A feature's equipment field is an EquipmentOption: a list of options, each holding its
        // own repeated equipment entries.
        Model.EquipmentOption equipment = list.getFeature(7).getEquipment();
        // range_class repeats inside the weapon constraint, so MELEE is at index 0.
        assertEquals(Model.WeaponRangeClass.MELEE,
                equipment.getOption(0).getEquipment(0).getConstraint().getWeapon().getRangeClass(0));
        assertEquals("Chain Mail", equipment.getOption(1).getEquipment(0).getConstraint().getSpecificItem());
        // item_state repeats on each equipment entry, so EQUIPPED is read at index 0.
        assertEquals(Model.ItemState.Type.EQUIPPED, equipment.getOption(1).getEquipment(0).getItemState(0).getType());
        Model.Resource resource = list.getFeature(8).getResource();
        assertEquals(Model.Resource.Recovery.SHORT_REST, resource.getRecovery());
        // The two level_progression entries start at levels 2 and 17. Index 1 is the second entry,
        // which starts at 17.
        assertEquals(17, resource.getQuantity().getLevelProgression(1).getStartLevel());
        // die_progression repeats, and its only entry has die 6.
        assertEquals(6, resource.getDieProgression(0).getDie());
        assertEquals(Model.HitPoints.Type.PER_LEVEL, list.getFeature(9).getHitPoints().getType());
        assertEquals(5, list.getFeature(10).getPassiveSkillBonus().getBonus());
        assertTrue(list.getFeature(11).getUnarmoredDefense().getShieldsAllowed());
        // The feature group sets replacement_policy, locked_selection and two level_quantity
        // pairs.
        Model.MultiFeatureGroup group = list.getFeature(12).getMultiFeatureGroup();
        assertEquals(Model.MultiFeatureGroup.ReplacementPolicy.ON_LEVEL_UP, group.getReplacementPolicy());
        // level_quantity pairs level 3 with 3 and level 7 with 5. Index 1 is the second pair, so
        // its quantity is 5.
        assertEquals(5, group.getLevelQuantity(1).getQuantity());
        // speed_bonus and initiative_bonus are plain numbers directly on Feature, with no
        // sub-message. show_in_feature_list: false is parsed but not checked.
        assertEquals(10, list.getFeature(13).getSpeedBonus());
        assertEquals(5, list.getFeature(13).getInitiativeBonus());
    }

    /**
     * ClassList holds class, class_option and multi_option as separate repeated fields.
     */
    @Test
    public void classes() throws Exception {
        Model.ClassList list = Parser.ParseClassList(text(
                "class { name: \"Fighter\" hit_die: 10 short_description: \"A master of arms.\"\n"
                        + "  thumbnail { type: STORAGE storage_path: \"/sdcard/fighter.png\" }\n"
                        + "  info_source { type: ASSET asset_path: \"classes/fighter.txt\" }\n"
                        + "  feature { type: DESCRIPTION display_name: \"Second Wind\" level: 1 }\n"
                        + "  feature { type: DESCRIPTION display_name: \"Action Surge\" level: 2 } }\n"
                        + "class { name: \"Wizard\" hit_die: 6 }\n"
                        + "class_option { name: \"Archetype\" feature { type: DESCRIPTION display_name: \"Champion\" } }\n"
                        + "multi_option { name: \"Invocations\"\n"
                        + "  source { source_name: \"Warlock\" feature_name: \"Eldritch Invocations\" }\n"
                        + "  feature { type: DESCRIPTION display_name: \"Agonizing Blast\" } }\n")).build();
        // The accessors are named getClass_Count and getClass_ because protobuf-java appends an
        // underscore when a generated name would clash with Object.getClass.
        assertEquals(2, list.getClass_Count());
        Model.Class fighter = list.getClass_(0);
        assertEquals(10, fighter.getHitDie());
        // The thumbnail uses STORAGE with storage_path, while info_source uses ASSET with
        // asset_path. Each path is read back through the accessor that matches its type.
        assertEquals("/sdcard/fighter.png", fighter.getThumbnail().getStoragePath());
        assertEquals("classes/fighter.txt", fighter.getInfoSource().getAssetPath());
        // feature repeats on a class, so Action Surge, the second one, is at index 1.
        assertEquals("Action Surge", fighter.getFeature(1).getDisplayName());
        // Wizard sets only name and hit_die, so the other class fields may be left out.
        assertEquals(6, list.getClass_(1).getHitDie());
        assertEquals("Champion", list.getClassOption(0).getFeature(0).getDisplayName());
        // The multi_option's source names the feature Eldritch Invocations, separate from the
        // option's own name, Invocations.
        assertEquals("Eldritch Invocations", list.getMultiOption(0).getSource(0).getFeatureName());
        assertEquals("Agonizing Blast", list.getMultiOption(0).getFeature(0).getDisplayName());
    }

    /**
     * Races and subraces are separate repeated fields, and a subrace names its parent as a string
     * in parent_race.
     */
    @Test
    public void races() throws Exception {
        Model.RaceList list = Parser.ParseRaceList(text(
                "race { name: \"Elf\" short_description: \"Graceful.\"\n"
                        + "  info_source { type: ASSET asset_path: \"races/elf.txt\" }\n"
                        + "  thumbnail { type: ASSET asset_path: \"races/elf.png\" }\n"
                        + "  feature { type: DESCRIPTION display_name: \"Darkvision\" } }\n"
                        + "race { name: \"Dwarf\" }\n"
                        + "subrace { name: \"High Elf\" parent_race: \"Elf\" standalone_name: \"High Elf\"\n"
                        + "  feature { type: DESCRIPTION display_name: \"Cantrip\" } }\n")).build();
        assertEquals(2, list.getRaceCount());
        assertEquals("races/elf.png", list.getRace(0).getThumbnail().getAssetPath());
        assertEquals("races/elf.txt", list.getRace(0).getInfoSource().getAssetPath());
        assertEquals("Darkvision", list.getRace(0).getFeature(0).getDisplayName());
        // Dwarf sets only name.
        assertEquals("Dwarf", list.getRace(1).getName());
        // parent_race is plain text, and the test reads the string back without looking the race
        // up.
        assertEquals("Elf", list.getSubrace(0).getParentRace());
        assertEquals("Cantrip", list.getSubrace(0).getFeature(0).getDisplayName());
    }

    /**
     * The first background fills its nested parts and the second, Soldier, sets only a name.
     */
    @Test
    public void backgrounds() throws Exception {
        Model.BackgroundList list = Parser.ParseBackgroundList(text(
                "background { name: \"Sage\"\n"
                        + "  info_source { type: ASSET asset_path: \"backgrounds/sage.txt\" }\n"
                        + "  background_element { name: \"Personality Traits\" singular_name: \"Personality Trait\"\n"
                        + "    option: \"Curious\" option: \"Quiet\" option_variation { text: \"Very quiet\" index: 1 } }\n"
                        + "  feature { type: DESCRIPTION display_name: \"Researcher\" } }\n"
                        + "background { name: \"Soldier\" }\n")).build();
        assertEquals(2, list.getBackgroundCount());
        Model.Background sage = list.getBackground(0);
        assertEquals("backgrounds/sage.txt", sage.getInfoSource().getAssetPath());
        // option repeats, so Quiet, the second option, is at index 1.
        assertEquals("Quiet", sage.getBackgroundElement(0).getOption(1));
        // option_variation repeats. Its index field holds the number 1, which is also the position
        // of Quiet among the options.
        assertEquals(1, sage.getBackgroundElement(0).getOptionVariation(0).getIndex());
        assertEquals("Researcher", sage.getFeature(0).getDisplayName());
        assertEquals("Soldier", list.getBackground(1).getName());
    }

    /**
     * The text is shared so it can be parsed both at top level and wrapped in a character block,
     * and the two results compared.
     */
    static final String CHARACTER =
            "id: 7 name: \"Ana\" race: \"Elf\" subrace: \"High Elf\" primary_class: \"Wizard\"\n"
                    + "class_level { class_name: \"Wizard\" level: 3 }\n"
                    + "class_level { class_name: \"Fighter\" level: 1 }\n"
                    + "background { name: \"Sage\" alignment: NEUTRAL_GOOD backstory: \"Bookish.\"\n"
                    + "  element { category_name: \"Ideal\" description: \"Knowledge\" } }\n"
                    + "thumbnail { type: STORAGE storage_path: \"/sdcard/ana.png\" }\n"
                    + "ability_score { ability: \"Strength\" score: 8 }\n"
                    + "ability_score { ability: \"Intelligence\" score: 16 }\n"
                    + "feature { type: TALENT_PROFICIENCY selection: \"Arcana\" display_name: \"Skills\"\n"
                    + "  source_id { id_unit { type: CLASS source_name: \"Wizard\" } } }\n"
                    + "equipment { name: \"Spellbook\" quantity: 1 unit: PIECE\n"
                    + "  state { type: SPELLBOOK_ENTRY spell { spell_name: \"Identify\" } }\n"
                    + "  source { type: PURCHASED source_description: \"Market\" } }\n"
                    + "equipment { name: \"Oil\" quantity: 2 unit: PINT }\n"
                    + "resource_state { quantity: 1 source_id { id_unit { type: CLASS source_name: \"Fighter\" } } }\n"
                    + "current_hit_points: 17 inspiration: true successful_death_saves: 1 failed_death_saves: 2\n"
                    + "stable: false dead: false\n";

    @Test
    public void characters() throws Exception {
        // ParseCharacter reads the fields at top level, with no enclosing block.
        Model.Character ana = Parser.ParseCharacter(text(CHARACTER)).build();
        assertEquals(7, ana.getId());
        assertEquals("High Elf", ana.getSubrace());
        assertEquals(2, ana.getClassLevelCount());
        // class_level repeats, so Fighter, written second, is at index 1.
        assertEquals("Fighter", ana.getClassLevel(1).getClassName());
        // alignment is a top-level enum set inside the character's background message.
        assertEquals(Model.Alignment.NEUTRAL_GOOD, ana.getBackground().getAlignment());
        assertEquals("Knowledge", ana.getBackground().getElement(0).getDescription());
        assertEquals("/sdcard/ana.png", ana.getThumbnail().getStoragePath());
        // Intelligence is the second ability_score, so index 1 gives 16.
        assertEquals(16, ana.getAbilityScore(1).getScore());
        assertEquals("Arcana", ana.getFeature(0).getSelection());
        // On a character, a feature records its type together with the player's selection and a
        // display name.
        assertEquals(Model.Feature.Type.TALENT_PROFICIENCY, ana.getFeature(0).getType());
        assertEquals("Identify", ana.getEquipment(0).getState(0).getSpell().getSpellName());
        assertEquals("Market", ana.getEquipment(0).getSource().getSourceDescription());
        // The second equipment entry uses unit PINT, another Model.Unit constant.
        assertEquals(Model.Unit.PINT, ana.getEquipment(1).getUnit());
        // resource_state's source_id nests a repeated id_unit, read at index 0.
        assertEquals("Fighter", ana.getResourceState(0).getSourceId().getIdUnit(0).getSourceName());
        assertEquals(17, ana.getCurrentHitPoints());
        assertTrue(ana.getInspiration());
        // The death-save counters and the boolean flags all sit directly on Character.
        // failed_death_saves is 2 as written.
        assertEquals(2, ana.getFailedDeathSaves());
        assertFalse(ana.getDead());

        // The same text wrapped in character { } becomes the list's first entry, and a minimal
        // second character follows it.
        Model.CharacterList list = Parser.ParseCharacterList(text(
                "character {\n" + CHARACTER + "}\ncharacter { id: 8 name: \"Bo\" }\n")).build();
        assertEquals(2, list.getCharacterCount());
        // Generated messages compare by field values, so this equality shows that wrapping the
        // text in a block changes nothing in the parsed result.
        assertEquals(ana, list.getCharacter(0));
        // Bo sets only id and name.
        assertEquals("Bo", list.getCharacter(1).getName());
    }

    /**
     * MultiPageInfo is a repeated page field whose title and content strings come back in document
     * order.
     */
    @Test
    public void infoPages() throws Exception {
        Model.MultiPageInfo info = Parser.ParseMultiPageInfo(text(
                "page { title: \"One\" content: \"First\" }\n"
                        + "page { title: \"Two\" content: \"Second\" }\n")).build();
        assertEquals(2, info.getPageCount());
        assertEquals("One", info.getPage(0).getTitle());
        assertEquals("Second", info.getPage(1).getContent());
    }

    /**
     * Parses a single ItemEnchantment at top level, covering enums, numbers, a quoted number,
     * table rows, and many single sub-messages in one document.
     */
    @Test
    public void magicItemEnchantments() throws Exception {
        // minimum_ability_score is a string field, so its value is quoted and read back as the
        // text 13.
        Model.ItemEnchantment enchantment = Parser.ParseItemEnchantment(text(
                "type: TABLE description: \"Many powers\" requires_attunement: true activation_condition: \"wielded\"\n"
                        + "bonus_magnitude: 1 bonus_damage_die_value: 6 bonus_die_die_quantity: 2 bonus_damage_type: FIRE\n"
                        + "ability: \"Strength\" minimum_ability_score: \"13\" talent: \"Stealth\" hit_points_per_level: 1\n"
                        + "spell_name: \"Light\" jump_multiplier: 3 walking_speed: 30\n"
                        + "table { headings { entry: \"d6\" entry: \"Effect\" }\n"
                        + "  row { entry: \"1-3\" entry: \"Nothing\" } row { entry: \"4-6\" entry: \"Glow\" } }\n"
                        + "damage_resistance { type: RESISTANCE damage_type: COLD damage_type: FIRE\n"
                        + "  magic_ignores_resistance: true silver_ignores_resistance: false }\n"
                        + "slaying { target: \"dragons\" save_dc: 15 damage_die_value: 6 damage_die_quantity: 6 }\n"
                        + "ability_score_increase { ability: \"Strength\" bonus: 2 }\n"
                        + "max_ability_score_increase { ability: \"Strength\" increase: 4 }\n"
                        + "ability_check_advantage { type: SKILL skill: \"Stealth\" ability: \"Dexterity\" }\n"
                        + "saving_throw_advantage { type: SPECIFIC_ABILITY ability: \"Wisdom\" }\n"
                        + "darkvision { range: 60 see_through_magical_darkness: true improve_existing_darkvision: true }\n"
                        + "effect { correlation_key: \"glow\" }\n"
                        + "movement_speed { type: FLYING specific_speed: 60 }\n"
                        + "unarmed_strike_enhancement { magic_weapon: true attack_bonus: 1 damage_die_value: 4\n"
                        + "  damage_die_quantity: 1 }\n"
                        + "condition: FRIGHTENED\n")).build();
        assertEquals(Model.ItemEnchantment.Type.TABLE, enchantment.getType());
        // bonus_die_die_quantity is read through getBonusDieDieQuantity, with the doubled word
        // kept as it stands.
        assertEquals(2, enchantment.getBonusDieDieQuantity());
        assertEquals(Model.DamageType.FIRE, enchantment.getBonusDamageType());
        assertEquals("13", enchantment.getMinimumAbilityScore());
        // headings is a single message with a repeated entry, and row is repeated, each row
        // holding its own entries.
        assertEquals("Effect", enchantment.getTable().getHeadings().getEntry(1));
        assertEquals(2, enchantment.getTable().getRowCount());
        // Row index 1 is the 4-6 row, and its entry at index 1 is Glow.
        assertEquals("Glow", enchantment.getTable().getRow(1).getEntry(1));
        // damage_type repeats inside damage_resistance, and FIRE, written second, is at index 1.
        assertEquals(Model.DamageType.FIRE, enchantment.getDamageResistance().getDamageType(1));
        assertTrue(enchantment.getDamageResistance().getMagicIgnoresResistance());
        assertEquals(15, enchantment.getSlaying().getSaveDc());
        assertEquals(2, enchantment.getAbilityScoreIncrease().getBonus());
        assertEquals(4, enchantment.getMaxAbilityScoreIncrease().getIncrease());
        assertEquals("Stealth", enchantment.getAbilityCheckAdvantage().getSkill());
        // SavingThrowAdvantage.Type is nested, so SPECIFIC_ABILITY resolves against it.
        assertEquals(Model.SavingThrowAdvantage.Type.SPECIFIC_ABILITY, enchantment.getSavingThrowAdvantage().getType());
        assertEquals(60, enchantment.getDarkvision().getRange());
        assertEquals("glow", enchantment.getEffect().getCorrelationKey());
        assertEquals(Model.MovementSpeed.Type.FLYING, enchantment.getMovementSpeed().getType());
        // unarmed_strike_enhancement's block spans a line break, and damage_die_value comes back
        // as 4.
        assertEquals(4, enchantment.getUnarmedStrikeEnhancement().getDamageDieValue());
        // condition is written last and resolves against the top-level Model.Condition enum.
        assertEquals(Model.Condition.FRIGHTENED, enchantment.getCondition());
    }

    /**
     * A flat message with no nesting: two numbers, an enum nested in MagicItemResource, and a
     * string.
     */
    @Test
    public void magicItemResources() throws Exception {
        Model.MagicItemResource resource = Parser.ParseMagicItemResource(text(
                "charges: 7 recovery_type: DAWN recovery_die: 6 correlation_key: \"wand\"\n")).build();
        assertEquals(7, resource.getCharges());
        assertEquals(Model.MagicItemResource.RecoveryType.DAWN, resource.getRecoveryType());
        assertEquals(6, resource.getRecoveryDie());
        assertEquals("wand", resource.getCorrelationKey());
    }
}
